package com.fenbera.w2u;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbera.w2u.activities.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, on a fresh install, and prints the texts of the screen it
 * reaches. Not a test: run it with `mvn -q test -Dtest=StartApp` (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        Activity screen = start(nextStartedActivity(Robolectric.setupActivity(SplashActivity.class)));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
