package com.fenbera.w2u;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import stubserver.StubServer;

/**
 * Shared setup of the tests: the stub server of stubs/server up, and the singletons that
 * Robolectric keeps between tests (analytics, local broadcasts, snackbar queue) reset after each
 * test.
 */
public abstract class AppTestSupport {

    @BeforeClass
    public static void startStubServer() {
        StubServer.ensureRunning();
    }

    @After
    public void resetSingletons() throws Exception {
        reset(AppAnalytics.class, "instance");
        reset(LocalBroadcastManager.class, "mInstance");
        reset(Class.forName("android.support.design.widget.SnackbarManager"), "snackbarManager");
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Waits for the activity that the given one starts, also from a background thread. */
    protected static Intent nextStartedActivity(Activity from) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(from).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(10);
            }
        }
        assertNotNull("no activity started", next);
        return next;
    }

    /** Starts the activity that the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    protected static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
