/*
 * Robolectric test of the splash screen. On a first start it opens the app intro, and once the
 * firstStart setting is false it opens the main screen instead.
 */
package com.fenbera.w2u.activities.splash;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.W2UMain;
import com.fenbera.w2u.activities.intro.AppIntro;
import com.fenbera.w2u.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTestSupport {

    @Test
    public void firstStartOpensIntroThenMainScreen() throws Exception {
        Intent first = nextStartedActivity(Robolectric.setupActivity(SplashActivity.class));
        assertEquals(AppIntro.class.getName(), first.getComponent().getClassName());

        // commit writes at once, so the second splash screen already reads firstStart as false.
        AppSettings.getAppSettings(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstStart", false).commit();
        Intent next = nextStartedActivity(Robolectric.setupActivity(SplashActivity.class));
        assertEquals(W2UMain.class.getName(), next.getComponent().getClassName());
    }
}
