// Stand-in for the MobVista SDK (com.mobvista.msdk.out): the app wall behind an entry view. No offers are served
// here, so load() finds the wall empty and leaves the entry view as it is.
package com.mobvista.msdk.out;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class MvWallHandler {
    public MvWallHandler(Map<String, Object> properties, Activity activity, ViewGroup entryView) {
    }

    /** The wall's settings for a unit id; the app adds its own style keys before making the handler. */
    public static Map<String, Object> getWallProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", unitId);
        return properties;
    }

    /** Fetches the wall's offers: there is no server here, so there are none and nothing changes. */
    public void load() {
    }
}
