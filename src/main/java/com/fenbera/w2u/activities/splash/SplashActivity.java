/*
 * Launch screen with no layout of its own that picks the first real screen. A background thread
 * reads "firstStart" (default true, so a fresh install sees the intro) and opens the intro or the
 * main screen. It then finishes the splash so that Back does not return to it.
 */
package com.fenbera.w2u.activities.splash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenbera.w2u.W2UMain;
import com.fenbera.w2u.activities.intro.AppIntro;
import com.fenbera.w2u.utils.AppSettings;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new Thread(new Runnable() {
            public void run() {
                Intent intent;
                // check firstStart changes
                SharedPreferences settings = AppSettings.getAppSettings(getBaseContext());
                // The intro flow, not this class, is what changes "firstStart"; until it does,
                // every launch goes to the intro.
                if (settings.getBoolean("firstStart", true)) {
                    intent = new Intent(SplashActivity.this, AppIntro.class);
                    startActivity(intent);
                    finish();
                    return;
                }

                intent = new Intent(SplashActivity.this, W2UMain.class);
                startActivity(intent);
                finish();
            }
        }).start();
    }
}
