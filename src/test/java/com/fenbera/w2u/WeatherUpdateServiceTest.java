/*
 * Checks the scheduled refresh path end to end. setUp turns location tracking off, records every
 * local data-update broadcast into news and schedules the update alarm. fireUpdateAlarm then does
 * Android's part: it fires the alarms, runs each started WeatherUpdateService intent synchronously
 * and idles the main looper so broadcasts arrive. The single test moves the auto-update switch and
 * the two last-update stamps across the due time and asserts which broadcasts each firing
 * produces.
 */
package com.fenbera.w2u;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fenbera.w2u.alarms.AlarmUpdate;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.ServiceSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** Job 8: the scheduled (not forced) update, as the update alarm starts it. */
@RunWith(RobolectricTestRunner.class)
public class WeatherUpdateServiceTest extends AppTestSupport {

    private static final String SERVICE = WeatherUpdateService.class.getName();
    private Application app;
    /**
     * Each broadcast becomes its message text, with " current" appended when isCurrent is set, so
     * the list shows which part of the update reported.
     */
    private final List<String> news = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Tracking is off before any alarm fires; the last assertion expects the current-location
        // part to report DISABLED with tracking set this way.
        AppSettings.getAppSettings(app).edit().putBoolean("trackLocation", false).commit();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                news.add(intent.getStringExtra("message") + (intent.getBooleanExtra("isCurrent", false) ? " current" : ""));
            }
        }, new IntentFilter(W2UMain.RECEIVE_DATA_UPDATE_EVENT));
        // Schedules the update alarm, so fireUpdateAlarm has an alarm to fire.
        new AlarmUpdate().startScheduling(app, true);
    }

    @Test
    public void alarmRefreshesEachPartOnlyWhenAutoUpdateIsOnAndTheScheduleHasPassed() {
        SharedPreferences settings = AppSettings.getAppSettings(app);
        settings.edit().putBoolean("autoUpdate", false).commit();
        // With auto-update off, a firing sends no broadcast and stores no location.
        fireUpdateAlarm();
        assertEquals(List.of(), news);
        assertEquals(0, ((W2UApplication) app).getDaoSession().getLocationDao().count());

        settings.edit().putBoolean("autoUpdate", true).putString("updateSchedule", "3").commit();
        // The moment exactly one schedule ago: 3 h = 3 * 3600 * 1000 = 10,800,000 ms before now.
        long due = System.currentTimeMillis() - 3 * 3600 * 1000;
        SharedPreferences service = ServiceSettings.getServiceSettings(app);
        // Both stamps lie one minute (60,000 ms) after due, so neither part is old enough yet and
        // the firing stays silent.
        service.edit().putLong("lastFUpdate", due + 60000).putLong("lastCFUpdate", due + 60000).commit();
        fireUpdateAlarm();
        assertEquals(List.of(), news);
        // Only the forecast stamp now lies a minute before due, so only that part runs and reports
        // RECEIVED.
        service.edit().putLong("lastFUpdate", due - 60000).commit();
        fireUpdateAlarm();
        assertEquals(List.of("RECEIVED"), news);
        // With the current stamp also past due, the firing adds just "DISABLED current"; the
        // forecast part does not report a second time.
        service.edit().putLong("lastCFUpdate", due - 60000).commit();
        fireUpdateAlarm();
        assertEquals(List.of("RECEIVED", "DISABLED current"), news);
    }

    /** Fires the alarms and runs the update service they start, as Android would. */
    private void fireUpdateAlarm() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        // Drains the started-service queue: intents for other services are dropped, and each
        // update intent is handled at once on the test thread.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(SERVICE)) {
                Robolectric.buildIntentService(WeatherUpdateService.class, i).create().get().onHandleIntent(i);
            }
        }
        // Local broadcasts are delivered through the main looper, so idling it is what puts them
        // into news.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
