// Stand-in for the CT ad SDK core (not served): notes the outcome of an ad file download (logged only).
package com.pridefen.ads.utils;

public final class DownloadFileUtils {
    public static void handleFinished(String fileName) {
        YeLog.i("DownloadFileUtils", "finished " + fileName);
    }

    public static void handleError(String fileName) {
        YeLog.i("DownloadFileUtils", "failed " + fileName);
    }
}
