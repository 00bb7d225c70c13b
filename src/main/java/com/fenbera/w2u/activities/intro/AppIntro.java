/*
 * Runs the first-start introduction as three slides (language, temperature unit, location
 * tracking). Whether the user skips or finishes, it clears the "firstStart" setting, opens the
 * main screen and closes itself.
 */
package com.fenbera.w2u.activities.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.fenbera.w2u.W2UMain;
import com.fenbera.w2u.utils.AppSettings;

public class AppIntro extends AppIntro2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSlide(new ChooseLanguageFragment());
        addSlide(new ChooseTemperatureFragment());
        addSlide(new ChooseLocationTrackingFragment());
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        markIntroCompleted();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        markIntroCompleted();
    }

    /**
     * The flag is written with apply(), so the write happens asynchronously. The main activity
     * starts before finish(), so Back from the main screen does not return to the intro.
     */
    private void markIntroCompleted() {
        AppSettings.getAppSettings(getBaseContext())
                .edit()
                .putBoolean("firstStart", false)
                .apply();
        startActivity(new Intent(this, W2UMain.class));
        finish();
    }
}
