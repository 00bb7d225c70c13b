package com.fenbera.w2u.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.LocaleManager;
import com.fenbera.w2u.utils.ResHelper;

/**
 * Base of the app's screens. It opens the app settings into {@link #settings} and applies the
 * chosen theme before the screen is created, and the saved language to its base context.
 */
public abstract class AppCompatThemedActivity extends AppCompatActivity {

    protected SharedPreferences settings;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleManager.setLocale(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        settings = AppSettings.getAppSettings(this);
        // "1" is the theme used when none is stored.
        setTheme(ResHelper.mapTheme(settings.getString("theme", "1")));

        super.onCreate(savedInstanceState);
    }
}
