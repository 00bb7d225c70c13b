// Stand-in for the Google Mobile Ads SDK's LoadAdError, which no public registry serves. Every
// load here ends with one, since no ad is ever served.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
