// Stand-in for the CT ad SDK core (not served): sends a tracking url by HTTP GET off the calling thread.
package com.pridefen.ads.manager;

import com.pridefen.ads.utils.Utils;
import com.pridefen.ads.utils.YeLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TrackManager {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void sendTrackUrl(final String url, final boolean retry) {
        if (Utils.isEmpty(url)) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (int attempt = retry ? 2 : 1; attempt > 0; attempt--) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        int code = conn.getResponseCode();
                        conn.disconnect();
                        YeLog.d("TrackManager:::" + code + " " + url);
                        if (code < 500) return;
                    } catch (Exception e) {
                        YeLog.d("TrackManager:::failed " + url + " " + e);
                    }
                }
            }
        });
    }
}
