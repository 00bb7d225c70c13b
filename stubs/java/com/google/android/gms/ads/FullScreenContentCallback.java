// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback, which no public registry
// serves. Nothing calls it here, since no full-screen ad is ever loaded.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
