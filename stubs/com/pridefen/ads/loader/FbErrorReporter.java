// Stand-in for the CT ad SDK core (not served): notes Facebook error codes (CT's report server is not here: logged only).
package com.pridefen.ads.loader;

import com.pridefen.ads.utils.YeLog;

public final class FbErrorReporter {
    public static void report(int errorCode) {
        YeLog.i("FbErrorReporter", "Facebook error code " + errorCode);
    }
}
