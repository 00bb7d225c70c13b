// Stand-in for the AdMob mediation adapter class (com.google.ads.mediation.admob.AdMobAdapter) of
// the Google Mobile Ads SDK, which no public registry serves. The app only names it as the key of
// its ad request extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
