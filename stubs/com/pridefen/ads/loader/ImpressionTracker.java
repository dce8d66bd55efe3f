// Stand-in for the CT ad SDK core (not served): fills an impression url's {$key} tags and sends it.
package com.pridefen.ads.loader;

import android.net.Uri;

import com.pridefen.ads.core.RequestHolder;
import com.pridefen.ads.manager.TrackManager;

import java.util.Map;

public final class ImpressionTracker {
    public static void track(String url, Map<String, String> replaceValueMap, RequestHolder requestHolder) {
        replaceValueMap.put("slot_id", requestHolder.getSlotId());
        for (Map.Entry<String, String> e : replaceValueMap.entrySet()) {
            url = url.replace("{$" + e.getKey() + "}", Uri.encode(e.getValue() == null ? "" : e.getValue()));
        }
        TrackManager.sendTrackUrl(url, true);
    }
}
