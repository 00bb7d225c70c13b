// Stand-in for the Google ads consent library's ConsentStatus (com.google.ads.consent), which no
// public registry serves.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
