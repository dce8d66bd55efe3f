// Stand-in for the DU ad SDK (com.duapps.ad, names as the project spells them), not served here: a load error;
// a() is its code.
package com.duapps.ad;

public class a_2 {
    /** No ad to serve. */
    public static final int NO_FILL = 1001;
    /** The placement id was not handed to DuAdNetwork.init. */
    public static final int UNKNOWN_PID = 1002;

    private final int code;

    public a_2(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
