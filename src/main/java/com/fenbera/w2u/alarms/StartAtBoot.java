package com.fenbera.w2u.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenbera.w2u.utils.AppSettings;

/**
 * Re-creates the app's alarms after the device boots, since alarms do not survive a reboot. Each
 * of the three settings defaults to true, so a user who never changed them gets notifications,
 * location tracking and automatic updates scheduled.
 */
public class StartAtBoot extends BroadcastReceiver {
    private static final String TAG = "StartAtBoot";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            SharedPreferences appSettings = AppSettings.getAppSettings(context);
            if (appSettings.getBoolean("notify", true)) {
                new AlarmNotify().startScheduling(context, true);
            }

            if (appSettings.getBoolean("trackLocation", true)) {
                new AlarmTracking().startScheduling(context, true);
            }

            if (appSettings.getBoolean("autoUpdate", true)) {
                new AlarmUpdate().startScheduling(context, true);
            }
        }
    }
}
