/*
 * Handles the alert notification's tap, swipe and action intents: it cancels the notification
 * whose id arrives in the intent, stores the current time under lastCanceledNotification, and
 * opens the splash screen only when the show-info extra is true. W2UNotifyService reads that
 * stored time and posts no new alert for five hours after it.
 */
package com.fenbera.w2u.notify;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenbera.w2u.activities.splash.SplashActivity;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.AppSettings;

public class NotifyCanceledByUserService extends IntentService {
    public static final String KEY_INTENT_EXTRA_NOTIFICATION_ID = "com.fenbera.w2u.NotifyId";
    public static final String KEY_INTENT_EXTRA_SHOW_INFO = "com.fenbera.w2u.ShowInfo";
    private static final String TAG = NotifyCanceledByUserService.class.getSimpleName();

    public NotifyCanceledByUserService() {
        super(TAG);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            AppLog.e(TAG, "Intent is null");
            return;
        }
        AppLog.i(TAG, "Received intent extras: " + intent.getExtras().toString());

        // Cancel applicable notification
        int notificationId = intent.getIntExtra(KEY_INTENT_EXTRA_NOTIFICATION_ID, -1);
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);

        // The timestamp is written on both the dismiss path and the check path, so either one
        // starts the five-hour alert pause.
        SharedPreferences preferences = AppSettings.getAppSettings(this);
        preferences.edit().putLong("lastCanceledNotification", System.currentTimeMillis()).apply();

        // The show-info extra defaults to false, so an intent that lacks it only cancels and
        // records the time.
        if (intent.getBooleanExtra(KEY_INTENT_EXTRA_SHOW_INFO, false)) {
            // Launch the splash screen
            Intent splashIntent = new Intent(this.getApplicationContext(), SplashActivity.class);
            // The flag is needed because the activity is started from a service context, which has
            // no existing task to join.
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(splashIntent);
        }
    }
}
