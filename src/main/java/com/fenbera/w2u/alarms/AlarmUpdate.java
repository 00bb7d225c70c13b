/*
 * Keeps an hourly repeating alarm that starts WeatherUpdateService, keyed by request code 102 and
 * found again through FLAG_NO_CREATE. This alarm does not run the service at once. Its first
 * trigger is exactly one hour after the call and is not rounded: at 14:37 it first fires at 15:37.
 * restart cancels and re-adds it.
 */
package com.fenbera.w2u.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenbera.w2u.WeatherUpdateService;
import com.fenbera.w2u.utils.AppLog;

import java.util.Calendar;

public class AlarmUpdate {
    private static final String TAG = AlarmUpdate.class.getSimpleName();
    public static final int ID_UPDATE_CODE = 102;

    public void startScheduling(Context context, boolean addAlarm) {
        long interval = AlarmManager.INTERVAL_HOUR;
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WeatherUpdateService.class);

        if (addAlarm) {
            //Check if alarm is already set
            boolean alarmUp = (PendingIntent.getService(context, ID_UPDATE_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE) != null);
            if (!alarmUp) {
                AppLog.e(TAG, "Refresh Alarm is set..");

                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(System.currentTimeMillis());
                time.add(Calendar.HOUR, 1);

                PendingIntent pendingIntent = PendingIntent.getService(context, ID_UPDATE_CODE, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                am.setRepeating(AlarmManager.RTC, time.getTimeInMillis(), interval, pendingIntent);
            }

        } else {
            // Flag 0 returns the existing PendingIntent or makes one, so the cancel works whether
            // or not the alarm was set; cancelling the PendingIntent clears it for the next
            // existence check.
            PendingIntent pendingIntent = PendingIntent.getService(context, ID_UPDATE_CODE, intent,0);
            am.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public void restart(Context context) {
        startScheduling(context, false);
        startScheduling(context, true);
    }
}
