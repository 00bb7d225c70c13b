/*
 * Robolectric tests for the three alarm schedulers, AlarmNotify, AlarmTracking and AlarmUpdate,
 * which share one start-or-cancel entry point and a restart. Starting them twice must leave one
 * alarm each, with request codes 101, 102 and 103, and with the target, first time and interval
 * that each one expects. Starting also runs the notify and tracking services at once. Cancelling
 * removes every alarm and both notify notifications, and leaves no pending intent for notify.
 * Restarting then schedules all three again. The alarms helper is public static so that other
 * tests can read the schedule by request code.
 */
package com.fenbera.w2u.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.WeatherUpdateService;
import com.fenbera.w2u.locationUpdates.BackgroundLocationService;
import com.fenbera.w2u.notify.W2UNotifyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends AppTestSupport {

    /** The scheduled alarms by request code. */
    public static Map<Integer, ScheduledAlarm> alarms(Context context) {
        // Keyed by request code, so a later alarm with the same code replaces the earlier one in
        // the map.
        Map<Integer, ScheduledAlarm> byCode = new HashMap<>();
        for (ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            byCode.put(shadowOf(a.operation).getRequestCode(), a);
        }
        return byCode;
    }

    private static String target(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    /**
     * Passing true schedules all three alarms; passing false cancels them.
     */
    private static void all(Context context, boolean add) {
        new AlarmNotify().startScheduling(context, add);
        new AlarmTracking().startScheduling(context, add);
        new AlarmUpdate().startScheduling(context, add);
    }

    @Test
    public void alarmsAreSetOnceCancelledAndRestarted() {
        Application app = RuntimeEnvironment.getApplication();
        // The before and after times bracket both scheduling rounds, so any time computed inside
        // them lies between the two.
        long before = System.currentTimeMillis();
        all(app, true);
        all(app, true);
        long after = System.currentTimeMillis();

        Map<Integer, ScheduledAlarm> alarms = alarms(app);
        assertEquals(3, alarms.size());
        // The notify alarm should fire at the next full hour: an after time of 10:20:05 gives
        // 11:20:05, truncated to 11:00:00.
        Calendar fullHour = Calendar.getInstance();
        fullHour.setTimeInMillis(after + AlarmManager.INTERVAL_HOUR);
        fullHour.set(Calendar.MINUTE, 0);
        fullHour.set(Calendar.SECOND, 0);
        fullHour.set(Calendar.MILLISECOND, 0);
        ScheduledAlarm notify = alarms.get(101);
        assertEquals(W2UNotifyService.class.getName(), target(notify));
        assertEquals(fullHour.getTimeInMillis(), notify.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_HOUR, notify.interval);
        ScheduledAlarm tracking = alarms.get(103);
        assertEquals(BackgroundLocationService.class.getName(), target(tracking));
        // The tracking alarm fires at once and then every fifteen minutes.
        assertTrue(tracking.triggerAtTime >= before && tracking.triggerAtTime <= after);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, tracking.interval);
        ScheduledAlarm update = alarms.get(102);
        assertEquals(WeatherUpdateService.class.getName(), target(update));
        // The update alarm fires one hour after scheduling and then hourly.
        assertTrue(update.triggerAtTime >= before + AlarmManager.INTERVAL_HOUR
                && update.triggerAtTime <= after + AlarmManager.INTERVAL_HOUR);
        assertEquals(AlarmManager.INTERVAL_HOUR, update.interval);
        // notify and tracking run once at once, the update does not
        assertEquals(W2UNotifyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(BackgroundLocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both notify notifications are posted so that the cancel can be shown to remove them.
        nm.notify(W2UNotifyService.NOTIFY_ID_ONGOING, new Notification());
        nm.notify(W2UNotifyService.NOTIFY_ID_ALERT, new Notification());
        all(app, false);
        assertTrue(alarms(app).isEmpty());
        assertEquals(0, shadowOf(nm).size());
        // FLAG_NO_CREATE returns null when no matching pending intent exists, so the notify intent
        // itself was cancelled, not only its alarm.
        assertNull(PendingIntent.getService(app, 101, new Intent(app, W2UNotifyService.class),
                PendingIntent.FLAG_NO_CREATE));

        // A restart brings back all three alarms and runs the notify service again at once.
        new AlarmNotify().restart(app);
        new AlarmTracking().restart(app);
        new AlarmUpdate().restart(app);
        assertEquals(3, alarms(app).size());
        assertEquals(W2UNotifyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
