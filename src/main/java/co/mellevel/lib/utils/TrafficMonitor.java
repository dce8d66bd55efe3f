/*
 * Keeps the latest cumulative download and upload totals plus the per-update deltas, and pushes
 * them to registered listeners. Both methods are synchronized on the class.
 */
package co.mellevel.lib.utils;

import java.util.Vector;

public class TrafficMonitor {
    private static long[] trafficSnapshot = new long[]{0, 0, 0, 0};
    private static Vector<TrafficListener> listeners = new Vector<>();

    public interface TrafficListener {
        void onTrafficUpdated(long download, long upload, long lastIn, long lastOut);
    }

    /**
     * A new listener is immediately given the current snapshot, and adding the same listener twice
     * has no effect.
     */
    public static synchronized void addListener(TrafficListener listener) {
        if (!listeners.contains(listener)) {
            listener.onTrafficUpdated(trafficSnapshot[0], trafficSnapshot[1], trafficSnapshot[2], trafficSnapshot[3]);
            listeners.add(listener);
        }
    }

    public static synchronized void updateTraffic(long downloadTraffic, long uploadTraffic) {
        long lastDownload = trafficSnapshot[0];
        long lastUpload = trafficSnapshot[1];
        // Delta against the previous total, clamped at zero: totals of 1000 then 1500 give 500,
        // while a drop to 200 gives 0.
        long lastIn = trafficSnapshot[2] = Math.max(0, downloadTraffic - lastDownload);
        long lastOut = trafficSnapshot[3] = Math.max(0, uploadTraffic - lastUpload);
        trafficSnapshot = new long[]{downloadTraffic, uploadTraffic, lastIn, lastOut};

        for (TrafficListener listener : listeners) {
            listener.onTrafficUpdated(downloadTraffic, uploadTraffic, lastIn, lastOut);
        }
    }

}
