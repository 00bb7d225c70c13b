// Stand-in for the Google Mobile Ads SDK's MobileAds, which no public registry serves. There is
// nothing to set up, since no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
