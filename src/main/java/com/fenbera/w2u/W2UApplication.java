/*
 * Sets up app-wide state at start-up: it applies the theme chosen in settings, opens the writable
 * "forecast-db" database and keeps one DaoSession that other code reads through getDaoSession,
 * initializes the analytics singleton, and logs how long start-up took. It also reapplies the
 * saved locale when the base context is attached and again on every configuration change.
 */
package com.fenbera.w2u;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;

import com.fenbera.w2u.db.DaoMaster;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.LocaleManager;
import com.fenbera.w2u.utils.ResHelper;

/**
 * Main Android application file.
 */

public class W2UApplication extends Application {
    private static final String TAG = W2UApplication.class.getSimpleName();
    private DaoSession daoSession;

    @Override
    public void onCreate() {
        final long startTime = System.currentTimeMillis();
        // Apply the theme chosen in the app settings.
        setTheme(ResHelper.mapTheme(AppSettings.getAppSettings(this).getString("theme", "1")));

        super.onCreate();

        final DaoMaster.DevOpenHelper helper =
                new DaoMaster.DevOpenHelper(this, "forecast-db", null);
        final SQLiteDatabase db = helper.getWritableDatabase();
        // Stays null until onCreate reaches this line, so getDaoSession returns null if it is
        // called earlier.
        daoSession = new DaoMaster(db).newSession();

        // AppAnalytics.initialize throws IllegalStateException on a second call, so this must
        // remain its only call, and it has to run before any AppAnalytics.getInstance call.
        AppAnalytics.initialize(this);

        final long endTime = System.currentTimeMillis();
        AppLog.i(TAG, "Loading the main app lasted for: " + (endTime - startTime) + " ms");
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleManager.setLocale(context));

        AppLog.d(TAG, "attachBaseContext");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleManager.setLocale(this);

        AppLog.d(TAG, "onConfigurationChanged: " + newConfig.locale.getLanguage());
    }

}
