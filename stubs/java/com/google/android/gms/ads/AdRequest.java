// Stand-in for the Google Mobile Ads SDK's AdRequest, which no public registry serves. It only
// carries what the app puts in; nothing reads it, since no ad is ever served here.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
