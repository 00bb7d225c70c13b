package com.fenbera.w2u;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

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
    protected static Intent nextStartedActivity(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Idles the main looper until the condition holds (background work included), or fails. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /** A step of a test. */
    protected interface Action {
        void run() throws Exception;
    }

    /** Runs the action with the network down: the scheme's proxy port names a closed port. */
    protected static void offline(String scheme, Action action) throws Exception {
        String stub = System.getProperty(scheme + ".proxyPort");
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(scheme + ".proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            action.run();
        } finally {
            System.setProperty(scheme + ".proxyPort", stub);
        }
    }

    /** Starts the activity that the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    protected static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
