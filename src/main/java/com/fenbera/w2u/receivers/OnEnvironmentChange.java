/*
 * Reacts to clock and time zone changes by restarting the notify, tracking and update alarms, and
 * to the FIX_WIDGET_ALARMS broadcast by calling startScheduling on each with a true argument. Each
 * alarm is touched only when its preference is enabled, and an unset preference counts as enabled.
 * Any other action is logged and ignored.
 */
package com.fenbera.w2u.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenbera.w2u.alarms.AlarmNotify;
import com.fenbera.w2u.alarms.AlarmTracking;
import com.fenbera.w2u.alarms.AlarmUpdate;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.AppSettings;

/**
 * Restarts the alarms when the time or time zone changes, and reschedules them on request
 */
public class OnEnvironmentChange extends BroadcastReceiver {
    /**
     * A custom action string compared with the received action; a match selects the
     * startScheduling branch rather than restart.
     */
    public static final String FIX_WIDGET_ALARMS = "com.fenbera.w2u.widget.FIX_WIDGET_ALARMS";

    private static final String TAG = OnEnvironmentChange.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = AppSettings.getAppSettings(context);
        String action = intent.getAction();
        AppLog.i(TAG, action);
        // Restart the alarms on time change
        if ((Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action))) {
            // Each alarm restart depends only on its own flag, so disabling one feature leaves the
            // other two alarms restarting.
            if (preferences.getBoolean("notify", true)) {
                new AlarmNotify().restart(context);
            }
            if (preferences.getBoolean("trackLocation", true)) {
                new AlarmTracking().restart(context);
            }
            if (preferences.getBoolean("autoUpdate", true)) {
                new AlarmUpdate().restart(context);
            }
        } else if (FIX_WIDGET_ALARMS.equals(action)) {
            // The same three preferences gate this branch, so a disabled feature is neither
            // restarted nor rescheduled.
            if (preferences.getBoolean("notify", true)) {
                new AlarmNotify().startScheduling(context, true);
            }
            if (preferences.getBoolean("trackLocation", true)) {
                new AlarmTracking().startScheduling(context, true);
            }
            if (preferences.getBoolean("autoUpdate", true)) {
                new AlarmUpdate().startScheduling(context, true);
            }
        }
    }
}
