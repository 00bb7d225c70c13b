// Stand-in for Google Analytics for Android (com.google.android.gms.analytics.Tracker), which no
// public registry serves. It takes the screen name and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
    }
}
