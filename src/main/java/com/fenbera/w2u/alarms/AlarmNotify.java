/*
 * Starts and stops an hourly repeating alarm that runs W2UNotifyService, using request code 101 to
 * find the same PendingIntent again. Turning it on runs the service once right away and then on
 * each whole hour. Turning it off also clears both notifications the service posts. restart forces
 * a fresh alarm by cancelling before adding.
 */
package com.fenbera.w2u.alarms;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenbera.w2u.notify.W2UNotifyService;
import com.fenbera.w2u.utils.AppLog;

import java.util.Calendar;

public class AlarmNotify {
    private static final String TAG = AlarmNotify.class.getSimpleName();

    public void startScheduling(Context context, boolean addAlarm) {
        long interval = AlarmManager.INTERVAL_HOUR;
        //Get am
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, W2UNotifyService.class);

        if (addAlarm) {
            //Check if alarm is already set
            boolean alarmUp = (PendingIntent.getService(context, 101, intent,
                    PendingIntent.FLAG_NO_CREATE) != null);
            // FLAG_NO_CREATE gives null unless a matching PendingIntent exists, so a second call
            // with addAlarm true changes nothing while the alarm is live.
            if (!alarmUp) {
                AppLog.i(TAG, "Notify Alarm is set..");

                //set next update
                Calendar time = Calendar.getInstance();
                // Rounds up to the next whole hour: at 14:37, adding one hour gives 15:37, and
                // zeroing minutes, seconds and milliseconds gives 15:00.
                time.setTimeInMillis(System.currentTimeMillis());
                time.add(Calendar.HOUR, 1);
                time.set(Calendar.MINUTE, 0);
                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);

                PendingIntent pendingIntent = PendingIntent.getService(context, 101, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    // Runs the service now, so the first notification does not wait for the first
                    // alarm.
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                am.setRepeating(AlarmManager.RTC, time.getTimeInMillis(), interval, pendingIntent);
            }
        } else {
            PendingIntent pendingIntent = PendingIntent.getService(context, 101, intent,0);
            am.cancel(pendingIntent);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(W2UNotifyService.NOTIFY_ID_ONGOING);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(W2UNotifyService.NOTIFY_ID_ALERT);
            // Cancelling the PendingIntent itself is what lets the next FLAG_NO_CREATE check find
            // no alarm and schedule a new one.
            pendingIntent.cancel();
        }
    }

    public void restart(Context context) {
        startScheduling(context, false);
        startScheduling(context, true);
    }
}
