// Stand-in for Facebook Audience Network 4.x (com.facebook.ads): the error a failed load reports.
package com.facebook.ads;

public class AdError {
    /** The load could not reach the network; callers retry once on it. */
    public static final int NETWORK_ERROR_CODE = 1000;
    /** No ad to serve; callers lock loads after it (their key "/1001"). */
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
