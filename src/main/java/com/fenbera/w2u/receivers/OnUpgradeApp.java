/*
 * Restores background work after the app is replaced: it restarts each enabled alarm, clears the
 * AdMoreFileCache and resets the widget alarms through AbstractAppWidget. The outer receiver runs
 * these steps for any broadcast that reaches it, while the nested LegacyUpgrade receiver first
 * checks that the broadcast's data names this app's package.
 */
package com.fenbera.w2u.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenbera.w2u.admore.AdMoreFileCache;
import com.fenbera.w2u.alarms.AlarmNotify;
import com.fenbera.w2u.alarms.AlarmTracking;
import com.fenbera.w2u.alarms.AlarmUpdate;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.widgets.AbstractAppWidget;

public class OnUpgradeApp extends BroadcastReceiver {

    private static final String TAG = OnUpgradeApp.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        restoreAfterUpgrade(context, intent);
    }

    /**
     * Restarts the alarms, clears the ad cache and fixes the widget alarms
     *
     * @param context the context
     * @param intent  the intent that initialized this method
     */
    private static void restoreAfterUpgrade(Context context, Intent intent) {
        // The action is only logged; the same steps run for every broadcast, and the alarm
        // preferences count as enabled when unset.
        SharedPreferences preferences = AppSettings.getAppSettings(context);
        String action = intent.getAction();
        AppLog.i(TAG, action);
        // Restart the alarms
        if (preferences.getBoolean("notify", true)) {
            new AlarmNotify().restart(context);
        }
        if (preferences.getBoolean("trackLocation", true)) {
            new AlarmTracking().restart(context);
        }
        if (preferences.getBoolean("autoUpdate", true)) {
            new AlarmUpdate().restart(context);
        }
        // The cache is cleared on each run, whether or not any alarm was restarted.
        AdMoreFileCache fileCache = new AdMoreFileCache(context);
        fileCache.clearAll();
        // Reset the widget alarms
        AbstractAppWidget.fixWidgetAlarms(context);
    }

    /**
     * Package broadcasts carry a package:name data URI, whose scheme-specific part is the package
     * name, so upgrades of other apps are ignored here.
     */
    public static class LegacyUpgrade extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or null data returns early, before getSchemeSpecificPart is called on
            // the data.
            if (intent == null) {
                return;
            }

            if (intent.getData() == null) {
                return;
            }

            // Only take action for this package
            if (!context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
                return;
            }

            restoreAfterUpgrade(context, intent);
        }
    }
}
