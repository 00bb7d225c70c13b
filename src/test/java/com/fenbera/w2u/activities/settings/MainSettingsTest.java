/*
 * Robolectric tests for the MainSettings preference screen. They check the summaries, the
 * notifyLocation choices built from stored locations, and the entries that open the store, the
 * licence or the bug report. They also check that a theme change recreates the screen and
 * refreshes widgets and notifications, and that consent choices and alarm toggles take effect.
 * open builds the screen with the same intent the main screen uses. The summary, click and choose
 * helpers drive the preference list and its dialogs, then drain the main looper so that posted
 * work has run before the test reads any state. addLocation stores a Location and, when asked, an
 * hourly forecast for the current UTC hour, which makes that location a valid notify choice.
 */
package com.fenbera.w2u.activities.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.R;
import com.fenbera.w2u.W2UApplication;
import com.fenbera.w2u.WeatherUpdateService;
import com.fenbera.w2u.activities.report.BugReport;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.db.HourlyForecast;
import com.fenbera.w2u.db.Location;
import com.fenbera.w2u.locationUpdates.BackgroundLocationService;
import com.fenbera.w2u.notify.W2UNotifyService;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.ServiceSettings;
import com.fenbera.w2u.widgets.AbstractAppWidget;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest extends AppTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppSettings.getAppSettings(app);

    @Test
    public void settingsShowValuesAndActionsAndAThemeChangeRecreatesAndRefreshes() throws Exception {
        // London (id 0) and Paris (id 5) get a current forecast and Rome (id 7) does not, so only
        // the first two appear as notify choices.
        addLocation(0, "london", true);
        addLocation(5, "paris", true);
        addLocation(7, "rome", false);
        ServiceSettings.getServiceSettings(app).edit().putString("lastDataUpdateTime", "2026-01-01 10:00:00").commit();
        ActivityController<MainSettings> controller = open();
        MainSettings settings = controller.get();
        // With nothing chosen, the summaries show the defaults: Celsius, a three-hour schedule and
        // no consent choice.
        assertEquals("Celsius (°C)", summary(settings, "temperature"));
        assertEquals("3 hours", summary(settings, "updateSchedule"));
        assertEquals("Not chosen", summary(settings, "appConsent"));
        assertEquals("2026-01-01 10:00:00", summary(settings, "lastDataUpdate"));
        assertArrayEquals(new CharSequence[] {"London (my location)", "Paris"},
                ((ListPreference) settings.findPreference("notifyLocation")).getEntries());

        click(settings, "appCheckUpdate");
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.app_googleplay), store.getDataString());
        click(settings, "appLicence");
        // The licence dialog must show the whole EULA asset, read here as UTF-8.
        try (InputStream eula = app.getAssets().open("LICENCE_EULA")) {
            assertEquals(new String(eula.readAllBytes(), StandardCharsets.UTF_8), ((TextView)
                    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.eulaTxt)).getText().toString());
        }
        click(settings, "reportBug");
        assertEquals(BugReport.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        choose(settings, "theme", 1);
        // Recreating the screen replaces the controller's activity object, so a new instance means
        // the theme change took effect.
        waitFor(() -> controller.get() != settings);
        // The theme change sends the hourly widget update broadcast first and starts the notify
        // service.
        assertEquals(AbstractAppWidget.WIDGET_UPDATE_ON_HOUR, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(startedServices().contains(W2UNotifyService.class.getName()));

        // One click on notify leaves its three dependent preferences disabled on the recreated
        // screen.
        click(controller.get(), "notify");
        assertFalse(controller.get().findPreference("notifyLocation").isEnabled());
        assertFalse(controller.get().findPreference("notifyAlerts").isEnabled());
        assertFalse(controller.get().findPreference("notifyAlertsSound").isEnabled());
    }

    @Test
    public void notifyLocationKeepsTheStoredLocationElseTakesTheFirstValidOne() {
        addLocation(0, "london", true);
        addLocation(5, "paris", true);
        addLocation(7, "rome", false);
        // A stored id that has a valid location is kept as it is.
        prefs.edit().putString("notifyLocation", "5").commit();
        assertEquals("Paris", summary(open().get(), "notifyLocation"));
        assertEquals("5", prefs.getString("notifyLocation", null));

        // Rome has no current forecast, so the stored "7" is replaced by the first valid id, "0",
        // and written back.
        prefs.edit().putString("notifyLocation", "7").commit();
        assertEquals("London (my location)", summary(open().get(), "notifyLocation"));
        assertEquals("0", prefs.getString("notifyLocation", null));
    }

    @Test
    public void summariesFollowTheChoiceAndLastUpdateIsUnknownBeforeAnyUpdate() {
        // Before any update, lastDataUpdateTime is absent, so the summary reads "unknown".
        MainSettings settings = open().get();
        assertEquals("unknown", summary(settings, "lastDataUpdate"));
        assertEquals("m/s", summary(settings, "windSpeedUnits"));
        choose(settings, "windSpeedUnits", 2);
        assertEquals("km/h", summary(settings, "windSpeedUnits"));
        choose(settings, "language", 1);
        assertEquals("English (US)", summary(settings, "language"));
    }

    @Test
    public void consentShowsTheStoredStatusAndAChoiceIsWrittenOrReset() throws Exception {
        ConsentInformation consent = ConsentInformation.getInstance(app);
        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        MainSettings settings = open().get();
        assertEquals("Non-personalised ads", summary(settings, "appConsent"));
        // Item 2 stores PERSONALIZED; item 0 removes the consentStatus key from the "consent"
        // preferences.
        choose(settings, "appConsent", 2);
        waitFor(() -> consent.getConsentStatus() == ConsentStatus.PERSONALIZED);
        choose(settings, "appConsent", 0);
        waitFor(() -> !app.getSharedPreferences("consent", 0).contains("consentStatus"));
    }

    @Test
    public void alarmsStartAndStopWithTheirSetting() throws Exception {
        MainSettings settings = open().get();
        // Each row pairs a switch key with the service class that its alarm targets.
        String[][] alarms = {{"autoUpdate", WeatherUpdateService.class.getName()},
                {"notify", W2UNotifyService.class.getName()},
                {"trackLocation", BackgroundLocationService.class.getName()}};
        for (String[] alarm : alarms) {
            // As the test expects, the first two clicks end with a change that schedules the
            // alarm, and the third click removes it.
            click(settings, alarm[0]);
            click(settings, alarm[0]);
            waitFor(() -> alarms().contains(alarm[1]));
            click(settings, alarm[0]);
            waitFor(() -> !alarms().contains(alarm[1]));
        }
    }

    private ActivityController<MainSettings> open() {
        // as W2UMain opens it
        Intent intent = new Intent(app, MainSettings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return Robolectric.buildActivity(MainSettings.class, intent).setup();
    }

    private static String summary(MainSettings settings, String key) {
        // Drains the main looper so that summary updates posted by the screen are applied before
        // reading.
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    private static void click(MainSettings settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // The row is matched by preference identity and clicked, then the looper is drained so
        // that the click's effects have run.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(MainSettings settings, String key, int item) {
        click(settings, key);
        // The chosen index is clicked in the dialog that the row's click opened.
        shadowOf(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView()).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * Lists the class names of the services that the scheduled alarms target, one per alarm.
     */
    private List<String> alarms() {
        List<String> services = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            services.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return services;
    }

    private List<String> startedServices() {
        List<String> services = new ArrayList<>();
        // Each call removes one service from Robolectric's started-service queue, so this drains
        // it; a second call sees only services started afterwards.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(started.getComponent().getClassName());
        }
        return services;
    }

    private void addLocation(long id, String name, boolean validForecast) {
        DaoSession dao = ((W2UApplication) app).getDaoSession();
        // The id is passed twice, and the same id is used as the short order.
        dao.getLocationDao().insert(new Location(id, id, "1", name, "", "en", "GB", "Europe/London",
                null, null, 0d, 0d, 0d, (short) id));
        if (validForecast) {
            DateTime now = DateTime.now(DateTimeZone.UTC);
            HourlyForecast hour = new HourlyForecast();
            hour.setForecastId(id);
            // The forecast hour is truncated to the current full UTC hour, so 14:37 UTC gives
            // 14:00, and the row counts as valid now.
            hour.setHour(now.withTimeAtStartOfDay().plusHours(now.getHourOfDay()));
            dao.getHourlyForecastDao().insert(hour);
        }
    }
}
