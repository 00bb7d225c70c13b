/*
 * Drives the three widget providers, ReloadWidgetService, TickOnMinuteService and
 * AppWidgetConfigure under Robolectric, with WidgetHost acting as the launcher. Broadcasts the app
 * sends don't reach the providers on their own. After each step that should change a widget, the
 * test calls deliverSent and then runUpdates, in that order. deliverSent hands those broadcasts to
 * the manifest receivers, and runUpdates runs the UpdateWidgetService starts they asked for. The
 * checks read the views WidgetHost keeps for each widget id: texts, visibilities, started
 * activities and services, and the hourly alarms.
 */
package com.fenbera.w2u.widgets;

import static com.fenbera.w2u.widgets.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.R;
import com.fenbera.w2u.activities.splash.SplashActivity;
import com.fenbera.w2u.dataService.UpdateForecasts;
import com.fenbera.w2u.utils.ServiceSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class AppWidgetTest extends AppTestSupport {

    @Before
    public void setUp() {
        takeOverBroadcasts();
        // A static flag would otherwise keep whatever an earlier test left in it.
        ReloadWidgetService.isRunning = false;
    }

    /**
     * Reads from the view WidgetHost built for the widget, after any partial updates were
     * reapplied to it.
     */
    private static String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId).findViewById(viewId)).getText().toString();
    }

    private static Intent click(int widgetId, int viewId) {
        view(widgetId).findViewById(viewId).performClick();
        // Returns the activity intent the click started, taken off the app's queue of started
        // activities.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static List<ScheduledAlarm> hourlyAlarms() {
        List<ScheduledAlarm> hourly = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Only alarms whose saved intent has the on-the-hour action count, so other alarms the
            // app sets don't change the tallies.
            if (AbstractAppWidget.WIDGET_UPDATE_ON_HOUR.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                hourly.add(alarm);
            }
        }
        return hourly;
    }

    @Test
    public void refreshButtonFetchesBothForecastsAndFillsTheWidget() throws Exception {
        // The position the location service stored earlier, in Paris.
        ServiceSettings.getServiceSettings(app()).edit().putLong("latitude", Double.doubleToLongBits(48.86))
                .putLong("longitude", Double.doubleToLongBits(2.34)).commit();
        int id = add(AppWidget1.class, 11);
        // Placing the first widget schedules the hourly update with a one-hour repeat.
        assertEquals(AlarmManager.INTERVAL_HOUR, hourlyAlarms().get(0).interval);
        runUpdates();
        // Before any forecast is stored, the update only wires the click targets and leaves the
        // city empty.
        assertEquals("", text(id, R.id.city)); // no forecast yet: only the click targets
        assertEquals(SplashActivity.class.getName(), click(id, R.id.weather_image).getComponent().getClassName());

        view(id).findViewById(R.id.refresh_button).performClick();
        // The click only records a service start. The test takes that intent and builds the
        // service from it, running one start command.
        ServiceController<ReloadWidgetService> reload = Robolectric.buildService(
                ReloadWidgetService.class, started(ReloadWidgetService.class)).create().startCommand(0, 1);
        // The progress indicator shows while the reload is still running.
        assertEquals(View.VISIBLE, view(id).findViewById(R.id.refresh_progress).getVisibility());
        waitFor(() -> shadowOf(reload.get()).isStoppedBySelf());
        reload.destroy();
        // It hides again once the service has stopped itself and been destroyed.
        assertEquals(View.GONE, view(id).findViewById(R.id.refresh_progress).getVisibility());
        deliverSent();
        runUpdates();

        // The city matches the coordinates stored above.
        assertEquals("Paris", text(id, R.id.city));
        assertEquals(View.VISIBLE, view(id).findViewById(R.id.locationMarker).getVisibility());
        assertNotEquals(0, shadowOf(((ImageView) view(id).findViewById(R.id.weather_image)).getDrawable()).getCreatedFromResId());
        assertTrue(text(id, R.id.weather_info).length() > 0);
        // A temperature is an optional minus sign, digits and a degree sign, for example "-3°".
        assertTrue(text(id, R.id.temp).matches("-?\\d+°"));
        assertTrue(text(id, R.id.feels_like_info).matches("-?\\d+°"));
        assertTrue(text(id, R.id.humid_info).matches("\\d+%"));
        assertTrue(text(id, R.id.wind_info).length() > 0);
        assertTrue(text(id, R.id.wind_direction_info).length() > 0);
        assertEquals("http://www.forecast-app.example", click(id, R.id.website).getDataString());
    }

    @Test
    public void eachProviderUpdatesAndRefreshesItsOwnWidgetType() throws Exception {
        int[] ids = {add(AppWidget1.class, 1), add(AppWidget2.class, 2), add(AppWidget3.class, 3)};
        new UpdateForecasts(app()).update(); // the stub's forecasts; the app then updates the widgets
        deliverSent();
        runUpdates();

        // WidgetType values are in the same order as AppWidget1 to AppWidget3. Each provider's
        // refresh must therefore send the type of the same index, and started skips any other
        // services started on the way.
        for (int i = 0; i < ids.length; i++) {
            assertEquals("London", text(ids[i], R.id.city));
            view(ids[i]).findViewById(R.id.refresh_button).performClick();
            assertEquals(WidgetType.values()[i].name(), started(ReloadWidgetService.class).getStringExtra("WIDGET_TYPE"));
        }
        assertTrue(text(ids[1], R.id.feels_like_info).endsWith("°"));
        // The clock widget's hours field holds two digits.
        assertEquals(2, text(ids[1], R.id.hours).length());
    }

    @Test
    public void clockWidgetTicksEachMinuteAndItsTimersFollowTheWidget() throws Exception {
        int id = add(AppWidget2.class, 2);
        assertEquals(1, hourlyAlarms().size());
        // Receivers registered before setUp were cleared, so the minute tick sent below can only
        // be handled by what this started service sets up.
        Robolectric.buildService(TickOnMinuteService.class, started(TickOnMinuteService.class)).create().startCommand(0, 1);
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.US);
        String before = clock.format(new Date());
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        String shown = text(id, R.id.hours) + ":" + text(id, R.id.minutes);
        // The minute may roll over between reading the clock and handling the tick. For example,
        // it may read 10:59 before and 11:00 after, so either time is accepted.
        assertTrue(shown, shown.equals(before) || shown.equals(clock.format(new Date())));

        deliver(AppWidget2.class, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // A time-zone change keeps a single hourly alarm rather than adding a second one.
        assertEquals(1, hourlyAlarms().size());
        // The time-zone change starts the tick service again, and this consumes that start.
        started(TickOnMinuteService.class);
        remove(AppWidget2.class, id);
        // Removing the only clock widget sends DISABLED, which cancels the hourly alarm.
        assertEquals(0, hourlyAlarms().size());
        shadowOf(app()).getNextStoppedService(); // by the time-zone change
        // The first stop came from the time-zone change; this one comes from the removal.
        assertEquals(TickOnMinuteService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void hourlyAlarmStaysWhileAnotherWidgetTypeIsPlaced() throws Exception {
        add(AppWidget1.class, 1);
        // AppWidget3 gets DISABLED here, but an AppWidget1 is still placed, so the hourly alarm
        // must remain.
        remove(AppWidget3.class, add(AppWidget3.class, 3));
        assertEquals(1, hourlyAlarms().size());
    }

    @Test
    public void configureScreenReturnsTheWidgetIdOrFinishesCancelledWithoutOne() {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        AppWidgetConfigure screen = Robolectric.buildActivity(AppWidgetConfigure.class, configure).setup().get();
        screen.findViewById(R.id.add_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result carries back the same widget id the configure intent brought, 7.
        assertEquals(7, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        AppWidgetConfigure without = Robolectric.buildActivity(AppWidgetConfigure.class).setup().get();
        // Without a widget id the screen finishes during setup, with a cancelled result.
        assertTrue(without.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(without).getResultCode());
    }
}
