/*
 * Schedules or cancels a repeating alarm that starts BackgroundLocationService every fifteen
 * minutes, keyed by request code 103. Enabling runs the service once at once and sets the first
 * alarm at the current time. Disabling cancels both the alarm and its PendingIntent. restart
 * cancels first, so the add step always creates a new alarm.
 */
package com.fenbera.w2u.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenbera.w2u.locationUpdates.BackgroundLocationService;
import com.fenbera.w2u.utils.AppLog;

import java.util.Calendar;

public class AlarmTracking {
    private static final String TAG = AlarmTracking.class.getSimpleName();
    public static final int ID_TRACKING_CODE = 103;

    public void startScheduling(Context context, boolean addAlarm) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BackgroundLocationService.class);

        if (addAlarm) {
            //Check if alarm is already set
            boolean alarmUp = (PendingIntent.getService(context, ID_TRACKING_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE) != null);
            // A non-null lookup means an alarm with this code and intent already exists, so it is
            // left as it is.
            if (!alarmUp) {
                AppLog.i(TAG, "Tracking Alarm is set..");

                PendingIntent pendingIntent = PendingIntent.getService(context, ID_TRACKING_CODE, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                // AlarmManager.RTC does not wake the device, so a trigger due during sleep is held
                // until the device wakes.
                am.setRepeating(AlarmManager.RTC,
                        Calendar.getInstance().getTimeInMillis(),
                        AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
            }
        } else {
            PendingIntent pendingIntent = PendingIntent.getService(context, ID_TRACKING_CODE, intent,0);
            am.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public void restart(Context context) {
        startScheduling(context, false);
        startScheduling(context, true);
    }
}
