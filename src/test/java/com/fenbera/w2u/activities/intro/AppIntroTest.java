/*
 * Drives the first-run intro through its real screens. SplashActivity hands over to the intro, and
 * the spinner choices and tracking toggle are written to AppSettings as they are made. Done or
 * Skip both open W2UMain and clear firstStart, so a later splash goes straight to the main screen.
 * The language test checks the spinner's preselection against device locales set through
 * Robolectric qualifiers, and the helpers idle the main looper around each action so posted slide
 * work has run before views are read.
 */
package com.fenbera.w2u.activities.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.R;
import com.fenbera.w2u.W2UMain;
import com.fenbera.w2u.activities.splash.SplashActivity;
import com.fenbera.w2u.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppIntroTest extends AppTestSupport {

    /**
     * The Next button id comes from the AppIntro library's resources, not the app's R.
     */
    private static final int NEXT = com.github.paolorotolo.appintro.R.id.next;

    /**
     * These are the settings the intro is checked to write; they are read after each action.
     */
    private final SharedPreferences prefs = AppSettings.getAppSettings(RuntimeEnvironment.getApplication());

    @Test
    public void freshInstallIntroWritesTheChoicesAndDoneOpensMainScreen() throws Exception {
        // On a fresh install the splash starts the intro, and that started intent is launched
        // here.
        Activity intro = start(nextStartedActivity(Robolectric.setupActivity(SplashActivity.class)));
        ((Spinner) intro.findViewById(R.id.language_choice)).setSelection(0);
        ((Spinner) intro.findViewById(R.id.temperature_choice)).setSelection(1);
        // Two Next clicks move on to the slide whose location_tracking_choice is clicked below.
        click(intro, NEXT);
        click(intro, NEXT);
        click(intro, R.id.location_tracking_choice);
        // Index 0 of the language spinner is stored as en_GB and index 1 of the temperature
        // spinner as FAHRENHEIT, both before Done is pressed.
        assertEquals("en_GB", prefs.getString("language", null));
        assertEquals("FAHRENHEIT", prefs.getString("temperature", null));
        assertFalse(prefs.getBoolean("trackLocation", true));

        click(intro, com.github.paolorotolo.appintro.R.id.done);
        assertEquals(W2UMain.class.getName(), nextStartedActivity(intro).getComponent().getClassName());
        assertFalse(prefs.getBoolean("firstStart", true));
        // Once firstStart is false, a second splash skips the intro.
        assertEquals(W2UMain.class.getName(), nextStartedActivity(
                Robolectric.setupActivity(SplashActivity.class)).getComponent().getClassName());
    }

    @Test
    public void skipEndsTheIntroLikeDone() throws Exception {
        Activity intro = Robolectric.setupActivity(AppIntro.class);
        click(intro, com.github.paolorotolo.appintro.R.id.skip);
        assertEquals(W2UMain.class.getName(), nextStartedActivity(intro).getComponent().getClassName());
        assertFalse(prefs.getBoolean("firstStart", true));
    }

    @Test
    public void languageSlidePreselectsTheDeviceLocaleWhenListedElseEnGb() {
        // The default test locale is listed, so its English (US) entry is preselected and also
        // saved as en_US.
        assertEquals("English (US)", preselectedLanguage());
        assertEquals("en_US", prefs.getString("language", null));
        // German (Germany) has no entry, so the preselection falls back to English (UK) and en_GB.
        RuntimeEnvironment.setQualifiers("de-rDE");
        assertEquals("English (UK)", preselectedLanguage());
        assertEquals("en_GB", prefs.getString("language", null));
    }

    private static String preselectedLanguage() {
        Activity intro = Robolectric.setupActivity(AppIntro.class);
        // Lets the slide's posted setup run so the spinner holds its preselection.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Spinner) intro.findViewById(R.id.language_choice)).getSelectedItem().toString();
    }

    private static void click(Activity activity, int id) {
        // Idling before the click lets pending layout finish so the view can be found; idling
        // after it lets the work the click posted run before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
