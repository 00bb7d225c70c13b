// Stand-in for Google Analytics for Android (com.google.android.gms.analytics.HitBuilders), which
// no public registry serves. The hits it builds are empty; trackers send nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
