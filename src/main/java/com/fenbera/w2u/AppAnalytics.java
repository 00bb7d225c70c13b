package com.fenbera.w2u;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to initialize and retrieve instances of a Google Analytics tracker.
 */
public final class AppAnalytics {

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum Target {
        APP
    }

    /**
     * Set once by initialize and never cleared. Until then getInstance throws.
     */
    private static AppAnalytics instance;
    private final Context appContext;
    private final Map<Target, Tracker> trackers = new HashMap<>();

    /**
     * Initializes AppAnalytics. Needs to be called before getInstance
     */
    public static synchronized void initialize(Context context) {
        // A second call throws instead of being ignored, so the context from the first call is the
        // one kept.
        if (instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        instance = new AppAnalytics(context);
    }

    /**
     * Gives the instance of AppAnalytics. Throws exception if initialize is not called.
     */
    public static synchronized AppAnalytics getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return instance;
    }

    private AppAnalytics(Context context) {
        // Keeps only the application context so the singleton does not hold an activity or service
        // alive.
        appContext = context.getApplicationContext();
    }

    /**
     * Returns a {@link Tracker}, given a {@link Target}.
     *
     * @param trackerId The trackerId of the {@link Tracker} to return
     * @return The tracker for the given trackerId.
     */
    public synchronized Tracker get(Target trackerId) {
        // Trackers are created on first request and cached per target. The method is synchronized
        // so concurrent callers share one tracker.
        if (!trackers.containsKey(trackerId)) {
            Tracker tracker;
            switch (trackerId) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.app_tracker);
                    trackers.put(trackerId, tracker);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + trackerId);
            }
        }
        return trackers.get(trackerId);
    }
}
