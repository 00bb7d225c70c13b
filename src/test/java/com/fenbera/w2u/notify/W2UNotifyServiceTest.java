/*
 * Drives W2UNotifyService and NotifyCanceledByUserService under Robolectric and checks the ongoing
 * weather notification and the weather alert they post. storeParis fetches a forecast for a Paris
 * position into location 0, weather rewrites that location's hourly rows in SQL to make chosen
 * hours calm or bad, and run and runNotify execute a service synchronously. Keys in AppSettings
 * steer what is posted: the temperature unit, the alert switch, the alert sound, the chosen
 * location and the time of the last dismissal. tap sends a notification action's PendingIntent and
 * runs the service it started, as the system would.
 */
package com.fenbera.w2u.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.R;
import com.fenbera.w2u.W2UApplication;
import com.fenbera.w2u.activities.splash.SplashActivity;
import com.fenbera.w2u.dataService.UpdateCurrentForecast;
import com.fenbera.w2u.dataService.UpdateStatus;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.ForecastDBHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class W2UNotifyServiceTest extends AppTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Tests write keys here before running the service.
     */
    private final SharedPreferences prefs = AppSettings.getAppSettings(app);

    private DaoSession dao() {
        return ((W2UApplication) app).getDaoSession();
    }

    /**
     * The stub's forecast for a position in Paris, stored as location 0; returns the notify
     * service start that the update's alarm restart sent.
     */
    private Intent storeParis() {
        // Besides storing the forecast, the update starts services, so every queued start is
        // drained and the last one aimed at W2UNotifyService is kept.
        assertEquals(UpdateStatus.RECEIVED, new UpdateCurrentForecast(app, 48.86, 2.35).update());
        Intent notify = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            notify = i.getComponent().getClassName().equals(W2UNotifyService.class.getName()) ? i : notify;
        }
        // This is null when the update started no notify service.
        return notify;
    }

    /** Sets the weather of location 0 in the given hour from the current one (null: in all). */
    private void weather(Integer hoursFromNow, int type, float rainMm, float windMs) {
        // Hours are stored as UTC millis at the top of the hour, so the base is the start of the
        // current UTC hour. For example, hoursFromNow 2 at 10:37 UTC gives 12:00 UTC as both
        // bounds.
        DateTime hour = DateTime.now(DateTimeZone.UTC).hourOfDay().roundFloorCopy();
        long from = hoursFromNow == null ? 0 : hour.plusHours(hoursFromNow).getMillis();
        // For null, the range from 0 to Long.MAX_VALUE covers every row of location 0, which sets
        // a calm baseline before a single hour is made bad.
        long to = hoursFromNow == null ? Long.MAX_VALUE : from;
        dao().getDatabase().execSQL("UPDATE HOURLY_FORECAST SET WEATHER_TYPE = ?, RAINFALL_AMOUNT = ?,"
                + " WIND_SPEED = ? WHERE FORECAST_ID = 0 AND HOUR BETWEEN ? AND ?",
                new Object[] {type, rainMm, windMs, from, to});
    }

    /**
     * Chooses the service by the intent's target class, because a tapped action may start either
     * service.
     */
    private void run(Intent intent) {
        if (intent.getComponent().getClassName().equals(W2UNotifyService.class.getName())) {
            // handleIntent runs on the calling thread, so the notification is posted by the time
            // run returns.
            Robolectric.buildIntentService(W2UNotifyService.class, intent).create().handleIntent().destroy();
        } else {
            Robolectric.buildIntentService(NotifyCanceledByUserService.class, intent).create().handleIntent().destroy();
        }
    }

    private void runNotify() {
        run(new Intent(app, W2UNotifyService.class));
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private Notification alert() {
        return shadowOf(nm).getNotification(W2UNotifyService.NOTIFY_ID_ALERT);
    }

    /** Sends the action's PendingIntent and runs the service it starts, as Android would. */
    private void tap(Notification.Action action) throws Exception {
        action.actionIntent.send();
        run(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updatePostsWeatherAndAlertWhoseCheckOpensTheApp() throws Exception {
        // FAHRENHEIT switches the shown temperature, and the alert-sound key should put
        // DEFAULT_SOUND on the alert.
        prefs.edit().putString("temperature", "FAHRENHEIT").putBoolean("notifyAlertsSound", true).commit();
        Intent started = storeParis();
        // Every hour is made calm with light wind, then the hour two ahead gets weather type 14,
        // which raises an alert.
        weather(null, 1, 0f, 2f);
        weather(2, 14, 0f, 2f);
        run(started);

        // As a worked example, a stored 10 gives 9 * 10 / 5 + 32 = 50, and the float is cut to an
        // int.
        int fahrenheit = (int) (9f * ForecastDBHelper.getCurrentHourForecast(dao(), 0).getTemperature() / 5f + 32);
        Notification ongoing = shadowOf(nm).getNotification(W2UNotifyService.NOTIFY_ID_ONGOING);
        assertEquals(fahrenheit + "° Paris", text(ongoing, Notification.EXTRA_TITLE));
        // The 2 m/s wind set above shows as a light breeze at the end of the text.
        assertTrue(text(ongoing, Notification.EXTRA_TEXT).endsWith(", " + app.getString(R.string.LIGHT_BREEZE)));
        // The icon is looked up by the name f_ plus the Fahrenheit value, so each shown
        // temperature needs its own drawable.
        int icon = app.getResources().getIdentifier("f_" + fahrenheit, "drawable", app.getPackageName());
        assertTrue(icon != 0);
        assertEquals(icon, ongoing.icon);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        Notification alert = alert();
        assertTrue(text(alert, Notification.EXTRA_TITLE).endsWith("° Paris"));
        // The alert names the bad hour on the Paris clock, so the expected hour is two hours from
        // now in Europe/Paris.
        int badHour = DateTime.now(DateTimeZone.forID("Europe/Paris")).plusHours(2).getHourOfDay();
        assertTrue(text(alert, Notification.EXTRA_TEXT).startsWith("At " + badHour + ":00: "));
        // Action 0 dismisses the alert and action 1 checks it, and the taps below rely on this
        // order.
        assertEquals("Dismiss", alert.actions[0].title);
        assertEquals("Check", alert.actions[1].title);
        assertTrue((alert.defaults & Notification.DEFAULT_SOUND) != 0);

        // The time is taken before the tap, so the stored dismissal time must be at or after it.
        long checked = System.currentTimeMillis();
        tap(alert.actions[1]);
        // Check clears the alert, records the dismissal time and opens the app at SplashActivity.
        assertNull(alert());
        assertTrue(prefs.getLong("lastCanceledNotification", 0) >= checked);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alertsPauseForFiveHoursAfterDismissal() throws Exception {
        storeParis();
        weather(null, 1, 0f, 2f);
        weather(1, 15, 0f, 2f);
        // With notifyAlerts off, no alert is posted at all.
        prefs.edit().putBoolean("notifyAlerts", false).commit();
        runNotify();
        assertNull(alert());
        prefs.edit().putBoolean("notifyAlerts", true).commit();
        runNotify();
        // notifyAlertsSound is not set in this test, so the alert comes without the default sound.
        assertEquals(0, alert().defaults & Notification.DEFAULT_SOUND);

        // Dismiss clears the alert without opening any activity, and the run right after it posts
        // none.
        tap(alert().actions[0]);
        assertNull(alert());
        assertNull(shadowOf(app).getNextStartedActivity());
        runNotify();
        assertNull(alert());
        // 18000000 ms is five hours, so a dismissal five hours minus one minute ago still holds
        // the alert back.
        prefs.edit().putLong("lastCanceledNotification", System.currentTimeMillis() - 18000000L + 60000).commit();
        runNotify();
        assertNull(alert());
        // A dismissal five hours and one second ago is past the pause, so the alert comes back.
        prefs.edit().putLong("lastCanceledNotification", System.currentTimeMillis() - 18000000L - 1000).commit();
        runNotify();
        assertTrue(alert() != null);
    }

    @Test
    public void alertNeedsBadHourInTheNextSix() {
        storeParis();
        // hour from now, weather type, rain mm, wind m/s, alert expected (false cancels the last)
        Object[][] cases = {
                {1, 13, 0f, 2f, true}, {0, 15, 0f, 2f, false},
                {6, 14, 0f, 2f, true}, {8, 15, 0f, 2f, false},
                {3, 1, 1.6f, 2f, true}, {3, 1, 1.5f, 2f, false},
                {3, 1, 0f, 8.1f, true}, {3, 1, 0f, 8f, false},
                {3, 12, 0f, 2f, false}};
        // The cases read as limits. Types 13, 14 and 15 raise an alert but 12 does not. Hours 1
        // and 6 ahead count, but the current hour and hour 8 do not. Rain must be above 1.5 mm and
        // wind above 8 m/s.
        for (Object[] c : cases) {
            // All hours are reset to calm first, so only the one changed hour decides each case.
            weather(null, 1, 0f, 2f);
            weather((Integer) c[0], (Integer) c[1], (Float) c[2], (Float) c[3]);
            runNotify();
            // The case array is used as the message, so a failure names its case.
            assertEquals(java.util.Arrays.toString(c), c[4], alert() != null);
        }
    }

    @Test
    public void noValidForecastPostsNoDataNotification() {
        // Nothing is stored yet, so the ongoing slot holds the no-data notice, whose action opens
        // the wireless settings.
        runNotify();
        Notification none = shadowOf(nm).getNotification(W2UNotifyService.NOTIFY_ID_ONGOING);
        assertEquals(app.getString(R.string.labelNotifyNoDataTitle), text(none, Notification.EXTRA_TITLE));
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS,
                shadowOf(none.actions[0].actionIntent).getSavedIntent().getAction());

        // a missing chosen location falls back to the first valid one, here location 0
        prefs.edit().putString("notifyLocation", "3").commit();
        storeParis();
        // Deleting every day row leaves location 0 known but without days, which gives the
        // per-location no-data text.
        dao().getDailyForecastDao().deleteAll();
        runNotify();
        none = shadowOf(nm).getNotification(W2UNotifyService.NOTIFY_ID_ONGOING);
        assertEquals("Paris", text(none, Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.labelNotifyNoDataForLocationDescription),
                text(none, Notification.EXTRA_TEXT));
        // In that case the action opens the location source settings instead of the wireless ones.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(none.actions[0].actionIntent).getSavedIntent().getAction());
    }
}
