// Stand-in for AdMob of the NativeAppInstallAd era (com.google.android.gms.ads): a load request and the error
// codes a failed load reports.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    /** No ad to serve; callers lock loads after it (their key "/3"). */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        /** Test devices get test ads from a real server; none is reached here, so the id changes nothing. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
