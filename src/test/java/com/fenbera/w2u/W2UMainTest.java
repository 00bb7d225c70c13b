/*
 * Robolectric tests of the main forecast screen, each launched through SplashActivity and the
 * intent it starts. Robolectric only records started services, so runForcedUpdates runs each
 * started WeatherUpdateService by hand and idles the looper to deliver its results. Expected texts
 * are computed from forecasts read through the DAO session. The tests drive the screen with
 * clicks, swipes, drawer items and preference changes. setUp runs before each test: it clears the
 * first-start flag and the static ad view.
 */
package com.fenbera.w2u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.fenbera.w2u.activities.location.ForecastLocationsActivity;
import com.fenbera.w2u.activities.settings.MainSettings;
import com.fenbera.w2u.activities.splash.SplashActivity;
import com.fenbera.w2u.db.*;
import com.fenbera.w2u.forecast.ForecastModel;
import com.fenbera.w2u.locationUpdates.BackgroundLocationService;
import com.fenbera.w2u.notify.W2UNotifyService;
import com.fenbera.w2u.utils.*;
import com.fenbera.w2u.wind.WindSpeed;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.*;

/** The jobs of the main screen, started from the launcher against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class W2UMainTest extends AppTestSupport {

    private Application app;
    private SharedPreferences settings;
    private DaoSession dao;
    /**
     * Kept so a test can pause, resume or read a recreated activity; main is read from it again
     * after each recreation.
     */
    private ActivityController<W2UMain> controller;
    private W2UMain main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Turns off Robolectric's check that started activities resolve, so intents for settings
        // pages and viewers are just recorded. The rate-app part turns it back on.
        shadowOf(app).checkActivities(false);
        settings = AppSettings.getAppSettings(app);
        // Written before any activity starts, so SplashActivity reads it.
        settings.edit().putBoolean("firstStart", false).commit();
        dao = ((W2UApplication) app).getDaoSession();
        // The ad view is static on W2UMain and would keep a view from an earlier test. Clearing it
        // lets job 7 check that it is set again.
        W2UMain.adView = null;
    }

    /** Job 1: the first run downloads the forecasts and shows the current location first. */
    @Test
    public void firstRunDownloadsAndShowsTheFirstLocation() throws Exception {
        // Stores a position as the long bit patterns of two doubles, 44.8 and 20.47, so the first
        // update has a current location to fetch.
        ServiceSettings.getServiceSettings(app).edit().putLong("latitude", Double.doubleToLongBits(44.8))
                .putLong("longitude", Double.doubleToLongBits(20.47)).commit();
        launch();
        // A dialog stays up while the first download runs.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        // Exactly one forced update service was started and run.
        assertEquals(1, runForcedUpdates());

        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(str(R.string.currentLocationForecastUpdated), snackbar());
        // Location id 0 holds the current location; its hourly and daily rows use forecast id 0.
        Location here = dao.getLocationDao().load(0L);
        HourlyForecast hour = ForecastDBHelper.getCurrentHourForecast(dao, 0);
        ForecastModel model = new ForecastModel(here, dao, app);
        // Name, then position and count: first of six.
        assertEquals(here.getName() + " 1/6", shownLocation());
        ImageView icon = (ImageView) ((ViewSwitcher) main.findViewById(R.id.viewSwitcher)).getCurrentView();
        // The icon is compared by the drawable resource it was created from.
        assertEquals(model.getWeatherTypeIconId(), shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(main.getString(model.getWeatherTypeDescriptionId()), text(R.id.mainWeatherDescription));
        // Temperature, feels-like, humidity and wind are joined into one string, so a single
        // assertion checks all four. Wind uses the metre-per-second display and the direction
        // string.
        assertEquals(hour.getTemperature() + "° " + hour.getFeelslike() + "° " + hour.getHumidity() + "% "
                + WindSpeed.METRE_PER_SECOND.getDisplay(hour.getWindSpeed()) + " "
                + main.getString(ForecastHelper.getWindDirectionId(hour.getWindDirection())),
                text(R.id.mainWeatherTemperature) + " " + text(R.id.mainWeatherFeelslike) + " "
                + text(R.id.mainWeatherHumidity) + " " + text(R.id.mainWeatherWind));
        assertEquals(ForecastHelper.temperatureColor(hour.getTemperature()), color(R.id.mainWeatherTemperature));
        assertEquals(ForecastHelper.temperatureColor(hour.getFeelslike()), color(R.id.mainWeatherFeelslike));
        // Daily forecasts from now, in the location's zone, give one cell per day.
        List<DailyForecast> days = ForecastDBHelper.getDailyForecastFromNow(dao, 0, here.getTimeZone());
        assertEquals(days.size(), cells().getChildCount());
        View cell = cells().getChildAt(0);
        assertEquals(weekday(days.get(0)) + " " + days.get(0).getTemperatureMin() + "° " + days.get(0).getTemperatureMax() + "°",
                text(cell, R.id.head) + " " + text(cell, R.id.minTemp) + " " + text(cell, R.id.maxTemp));
        // The refresh time is checked only by its pattern, day/month hour:minute, because its
        // value varies.
        assertTrue(text(R.id.refreshTime).matches("\\d+/\\d+ \\d\\d:\\d\\d"));
    }

    /** Job 2: both refresh entries start a forced update; each outcome gets its answer. */
    @Test
    public void refreshOutcomesShowTheirSnackbars() throws Exception {
        launchWithData();
        ViewSwitcher switcher = main.findViewById(R.id.viewSwitcher);
        int shown = switcher.getDisplayedChild();
        SwipeRefreshLayout swipe = main.findViewById(R.id.activity_main_swipe_refresh_layout);
        // The refresh listener is private in SwipeRefreshLayout, so reflection reaches it and
        // calls it as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(swipe.isRefreshing());
        // The pull started exactly one forced update.
        assertEquals(1, runForcedUpdates());
        // UP_TO_DATE for the cities, then DISABLED for the current location, which changes nothing.
        assertEquals(str(R.string.forecastUpToDate), snackbar());
        assertFalse(swipe.isRefreshing());
        // The view switcher still shows the same child.
        assertEquals(shown, switcher.getDisplayedChild());

        drawerItem(R.id.refresh);
        // A refresh from the drawer while https goes to a closed port fails, and one forced update
        // runs.
        offline("https", () -> assertEquals(1, runForcedUpdates()));
        assertEquals(str(R.string.updateFailed) + " " + str(R.string.checkNetwork), snackbar());
        // The snackbar action opens the wireless settings page.
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());

        // ASK_PERMISSIONS (from the location service) asks for coarse location; the answer sets tracking.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(W2UMain.RECEIVE_DATA_UPDATE_EVENT)
                .putExtra("message", "ASK_PERMISSIONS"));
        // Local broadcasts are delivered on the main looper, so it is idled before the permission
        // request is read.
        idle();
        String[] permissions = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, permissions);
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        // A grant with the same request code turns tracking on and starts a service with FORCE
        // set.
        main.onRequestPermissionsResult(code, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(settings.getBoolean("trackLocation", false));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("FORCE", false));
        // A denial turns tracking off and reports it in a snackbar.
        main.onRequestPermissionsResult(code, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(settings.getBoolean("trackLocation", true));
        assertEquals("Location tracking is disabled", snackbar());
    }

    /** Failures with nothing stored: current-location wording; Retry updates again, Leave or Cancel closes. */
    @Test
    public void failedFirstRunOffersRetryOrLeave() throws Exception {
        // Everything in this block runs with no network, so nothing is stored after the first
        // update.
        offline("https", () -> {
            launch();
            runForcedUpdates();
            // With nothing stored, the failure uses the current-location wording.
            assertEquals(str(R.string.currentLocationUpdateFailed), snackbar());
            main.findViewById(android.support.design.R.id.snackbar_action).performClick();
            // Here the snackbar action opens the location source settings, not the wireless page.
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
            assertEquals(str(R.string.tryAgainDialogMessage),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Retry keeps the dialog up and starts another forced update.
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
            assertEquals(1, runForcedUpdates());
            // Leave finishes the activity.
            dialogButton(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(main.isFinishing());
        });
        // A second launch shows that cancelling the dialog also finishes the activity.
        launch();
        ShadowAlertDialog.getLatestDialog().cancel();
        idle();
        assertTrue(main.isFinishing());
    }

    /** Job 3: horizontal swipes move between the locations, wrapping at both ends and after a shrink. */
    @Test
    public void swipesMoveBetweenLocationsAndWrap() throws Exception {
        launchWithData();
        View screen = main.findViewById(R.id.mainappScreen);
        // With tracking off there are five locations instead of the first run's six, and London
        // comes first.
        assertEquals("London 1/5", shownLocation());
        // Dragging from x 300 to 100 moves forward; dragging from 100 to 300 moves back.
        swipe(screen, 300, 100);
        assertEquals("New York 2/5", shownLocation());
        // Two back swipes from the second location reach the fifth, wrapping past the first.
        swipe(screen, 100, 300);
        swipe(screen, 100, 300);
        assertEquals("Paris 5/5", shownLocation());
        swipe(screen, 300, 100);
        assertEquals("London 1/5", shownLocation());
        swipe(screen, 100, 300);
        ForecastDBHelper.deleteAllDataForForecastLocation(dao, 5); // Paris, the one shown, goes
        // Pause and resume reloads the locations. With the shown one deleted, the screen falls
        // back to the first of the four left.
        controller.pause().resume();
        assertEquals("London 1/4", shownLocation());
        swipe(screen, 300, 100);
        assertEquals("New York 2/4", shownLocation());
    }

    /** Job 4: a day cell opens its hours; swipes move a day; Back or the selected cell returns. */
    @Test
    public void dayCellOpensTheHourlyView() throws Exception {
        launchWithData();
        // Two forward swipes show the third location, whose forecast id is 3.
        swipe(main.findViewById(R.id.mainappScreen), 300, 100);
        swipe(main.findViewById(R.id.mainappScreen), 300, 100);
        // Days and hours are computed in the location's own zone, as the screen does.
        String zone = dao.getLocationDao().load(3L).getTimeZone();
        List<DailyForecast> days = ForecastDBHelper.getDailyForecastFromNow(dao, 3, zone);

        // Clicking the second day cell opens the hourly view and selects that cell.
        clickCell(1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainappScreenDay).getVisibility());
        assertTrue(cells().getChildAt(1).isSelected());
        assertEquals("Tokyo, " + headDate(days.get(1)), text(R.id.mainDateOrTimeDay));
        HourlyForecast first = ForecastDBHelper.getHourlyForecastOfDay(dao, 3, zone, days.get(1).getDay()).get(0);
        View row = hourRow();
        // The first row is hour 0:00 of that day, with temperature, feels-like and humidity.
        assertEquals("0:00 " + first.getTemperature() + "° " + first.getFeelslike() + "° " + first.getHumidity() + "%",
                text(row, R.id.mainHour06) + " " + text(row, R.id.mainWeatherTemperature06) + " "
                + text(row, R.id.feelslike06) + " " + text(row, R.id.humid06));

        // A forward swipe on the hour list moves to the next day and moves the cell selection with
        // it.
        swipe(main.findViewById(R.id.mainCenterOfScreenDay), 300, 100);
        assertEquals("Tokyo, " + headDate(days.get(2)), text(R.id.mainDateOrTimeDay));
        assertTrue(cells().getChildAt(2).isSelected());
        assertFalse(cells().getChildAt(1).isSelected());
        // Hours for three days only: a day without hours keeps the shown day and its cell, so Back still returns.
        dao.getHourlyForecastDao().queryBuilder().where(HourlyForecastDao.Properties.ForecastId.eq(3),
                HourlyForecastDao.Properties.Hour.ge(ForecastDBHelper.getHourlyForecastOfDay(dao, 3, zone,
                        days.get(3).getDay()).get(0).getHour().getMillis())).buildDelete().executeDeleteWithoutDetachingEntities();
        // Day index 3 now has no hours, so the header and selection stay on day index 2.
        clickCell(3);
        assertEquals("Tokyo, " + headDate(days.get(2)), text(R.id.mainDateOrTimeDay));
        assertTrue(cells().getChildAt(2).isSelected());
        assertFalse(cells().getChildAt(3).isSelected());
        // Back closes the hourly view and stays on the same location.
        main.onBackPressed();
        idle();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mainappScreenDay).getVisibility());
        assertEquals("Tokyo 3/5", shownLocation());
        // The first click opens day 0; a second click on the selected cell closes it.
        clickCell(0);
        clickCell(0);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mainappScreenDay).getVisibility());
        // A location before the shown one goes while its hours are open: the hourly view closes.
        clickCell(1);
        // Location 1 is deleted while Tokyo's hours are open. After resume the screen keeps
        // position 3 of the four left, which now holds Moscow.
        ForecastDBHelper.deleteAllDataForForecastLocation(dao, 1);
        controller.pause().resume();
        idle();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mainappScreenDay).getVisibility());
        assertEquals("Moscow 3/4", shownLocation());
    }

    /** Job 5: new units redraw the hourly rows; a new theme or language recreates the screen. */
    @Test
    public void settingsChangesAreFollowed() throws Exception {
        launchWithData();
        // Opens London's second day, so hourly rows are on screen.
        clickCell(1);
        // London is forecast id 1, in zone Europe/London.
        HourlyForecast first = ForecastDBHelper.getHourlyForecastOfDay(dao, 1, "Europe/London",
                ForecastDBHelper.getDailyForecastFromNow(dao, 1, "Europe/London").get(1).getDay()).get(0);
        // Unit changes are picked up once the looper idles, and the rows are rebuilt in the new
        // units.
        settings.edit().putString("temperature", "FAHRENHEIT").putString("windSpeedUnits", "KNOT").commit();
        idle();
        assertEquals(ForecastHelper.getTemperature(first.getTemperature(), false) + "°",
                text(hourRow(), R.id.mainWeatherTemperature06));
        assertTrue(text(hourRow(), R.id.wind06).startsWith(WindSpeed.KNOT.getDisplay(first.getWindSpeed())));

        // The theme change recreates the activity, and controller.get returns a new instance that
        // uses Theme_Dark.
        settings.edit().putString("theme", "2").commit();
        idle();
        assertNotSame(main, controller.get());
        main = controller.get();
        assertEquals(R.style.Theme_Dark, (int) shadowOf(main).callGetThemeResId());

        // The language change recreates it again, with the US locale and strings from that locale.
        settings.edit().putString("language", "en_US").commit();
        idle();
        assertNotSame(main, controller.get());
        main = controller.get();
        assertEquals(Locale.US, main.getResources().getConfiguration().getLocales().get(0));
        assertEquals(str(R.string.FEELS_LIKE), text(R.id.flslk));
    }

    /** Job 6: the drawer and options menu open their screens, the share chooser and the store. */
    @Test
    public void drawerAndMenuOpenTheirTargets() throws Exception {
        launch();
        // Each drawer item records one activity start, which nextStarted idles for and then takes.
        drawerItem(R.id.setlocation);
        assertEquals(ForecastLocationsActivity.class.getName(), nextStarted().getComponent().getClassName());
        drawerItem(R.id.generalsettings);
        assertEquals(MainSettings.class.getName(), nextStarted().getComponent().getClassName());
        // The options menu item opens the same settings screen.
        shadowOf(main).clickMenuItem(R.id.generalsettings);
        assertEquals(MainSettings.class.getName(), nextStarted().getComponent().getClassName());
        drawerItem(R.id.shareapp);
        // Share starts a chooser; the subject and text are in its inner intent.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(str(R.string.share_app_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(str(R.string.share_app), share.getStringExtra(Intent.EXTRA_TEXT));
        // The website text opens a view of the company site address.
        main.findViewById(R.id.mainWebsiteAddress).performClick();
        assertEquals(str(R.string.app_company_site_http), nextStarted().getDataString());

        // With resolution checks back on, a view intent starts only if some activity answers it.
        shadowOf(app).checkActivities(true);
        for (String link : new String[] {"http://play.google.com/store/apps/", "market://"}) {
            // The first pass registers only the web link. The second also registers the market
            // link, and the app then opens that one.
            answer(link + "details?id=com.fenbera.w2u"); // the web link first, then a store app too
            drawerItem(R.id.rateApp);
            assertEquals(link + "details?id=com.fenbera.w2u", nextStarted().getDataString());
        }
    }

    /** Job 7: alarms, ads after consent, interstitial on day clicks, analytics hit. */
    @Test
    public void startUpSchedulesAlarmsShowsAdsAndTracksTheScreen() throws Exception {
        launch();
        Set<String> alarmed = new HashSet<>();
        // Collects the target class of each scheduled alarm's PendingIntent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            alarmed.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        // Exactly these three services are scheduled; repeated alarms for one service fold into
        // the set.
        assertEquals(Set.of(W2UNotifyService.class.getName(), BackgroundLocationService.class.getName(),
                WeatherUpdateService.class.getName()), alarmed);
        // The static ad view is this activity's banner.
        assertSame(main.findViewById(R.id.main_add), W2UMain.adView);
        assertEquals(View.GONE, main.findViewById(R.id.main_add_debug).getVisibility());
        // The tracker keeps screenName in a private field, read here by reflection.
        Field screenName = Tracker.class.getDeclaredField("screenName");
        screenName.setAccessible(true);
        assertEquals("MainScreen", screenName.get(AppAnalytics.getInstance().get(AppAnalytics.Target.APP)));

        // Updates finish first, so there are day cells to click.
        runForcedUpdates();
        final boolean[] requested = {false};
        // A load failure marks that an interstitial load was requested. Clicking a day cell must
        // trigger one.
        main.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                requested[0] = true;
            }
        });
        clickCell(0);
        assertTrue(requested[0]);
    }


    /** Launches with tracking off (current location DISABLED) and the cities downloaded. */
    private void launchWithData() throws Exception {
        // With tracking off, the current location is left out of the list.
        settings.edit().putBoolean("trackLocation", false).commit();
        launch();
        runForcedUpdates();
    }

    private void launch() throws Exception {
        // SplashActivity decides the next screen, and its started intent is reused so W2UMain gets
        // the same extras.
        Intent intent = nextStartedActivity(Robolectric.setupActivity(SplashActivity.class));
        // buildActivity with setup keeps the controller for later lifecycle calls.
        controller = Robolectric.buildActivity(W2UMain.class, intent).setup();
        main = controller.get();
    }

    /** Runs the update services the app started, as Android would, and delivers their news. */
    private int runForcedUpdates() {
        int n = 0;
        // Takes every recorded service start, one at a time, until none is left; starts of other
        // services are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Only WeatherUpdateService is run, by calling onHandleIntent on the test thread, and
            // each start must have FORCE set.
            if (i.getComponent().getClassName().equals(WeatherUpdateService.class.getName())) {
                assertTrue(i.getBooleanExtra("FORCE", false));
                Robolectric.buildIntentService(WeatherUpdateService.class, i).create().get().onHandleIntent(i);
                n++;
            }
        }
        // Idles so broadcasts and results posted by the runs reach the screen before the caller
        // asserts.
        idle();
        return n;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Lets an activity answer the view intent of the uri. */
    private void answer(String uri) {
        // Registers an activity named viewer for this view intent, so the start resolves while
        // checks are on.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = "viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    /**
     * Runs the navigation item's action as a tap would, then idles.
     */
    private void drawerItem(int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private String snackbar() {
        idle();
        // Reads the newest snackbar text through the support library's id.
        return text(android.support.design.R.id.snackbar_text);
    }

    private ViewGroup cells() {
        // Day cells are the children of the scroll view's first child.
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.scrollView)).getChildAt(0);
    }

    private void clickCell(int index) {
        cells().getChildAt(index).performClick();
        idle();
    }

    private View hourRow() {
        ListView list = main.findViewById(R.id.mainCenterOfScreenDay);
        // Builds the first row straight from the list adapter, without a layout pass.
        return list.getAdapter().getView(0, null, list);
    }

    private String weekday(DailyForecast day) {
        // Weekday name from the app's resources, for the day of the week of the forecast day.
        return main.getString(ResHelper.getDayOfWeekResource(day.getDay().getDayOfWeek()));
    }

    private String headDate(DailyForecast day) {
        // Weekday, then the date as day/month/year without padding.
        return weekday(day) + ", " + day.getDay().toString("d/M/yyyy");
    }

    private String shownLocation() {
        // Location name followed by its position and count, e.g. London 1/5.
        return text(R.id.locationName) + " " + text(R.id.cityNumber);
    }

    private static void swipe(View view, float fromX, float toX) {
        // A down at x fromX and an up at x toX, both at y 50 and 100 ms apart; which way x moves
        // decides the swipe direction.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 50, 0));
        idle();
    }

    private String str(int id) {
        return main.getString(id);
    }

    private String text(int id) {
        // Searches the whole decor view, so snackbar views outside the content layout are found
        // too.
        return text(main.getWindow().getDecorView(), id);
    }

    private int color(int id) {
        return ((TextView) main.findViewById(id)).getCurrentTextColor();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
