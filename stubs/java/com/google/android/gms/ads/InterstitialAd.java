// Stand-in for the old Google Mobile Ads SDK interstitial (com.google.android.gms.ads.InterstitialAd),
// which no public registry serves. Every load fails, so there is never anything to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(new LoadAdError("No ads are served in this build"));
        }
    }

    public void show() {
    }
}
