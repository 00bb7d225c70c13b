// Stand-in for the Google ads consent library's ConsentInfoUpdateListener (com.google.ads.consent),
// which no public registry serves.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
