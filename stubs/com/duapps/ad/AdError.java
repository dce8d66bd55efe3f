// Stand-in for the DU ad SDK (com.duapps.ad), not served here: a load error;
// getErrorCode() is its code.
package com.duapps.ad;

public class AdError {
    /** No ad to serve. */
    public static final int NO_FILL = 1001;
    /** The placement id was not handed to DuAdNetwork.init. */
    public static final int UNKNOWN_PID = 1002;

    private final int code;

    public AdError(int code) {
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }
}
