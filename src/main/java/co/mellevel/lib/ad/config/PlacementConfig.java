package co.mellevel.lib.ad.config;

import co.mellevel.lib.ad.base.BaseAd;

import java.util.ArrayList;

/**
 * Ad group for one placement.
 */
public class PlacementConfig {
    /**
     * Placement name in this group
     */
    private String placementName;

    /**
     * Show ads in this group or not
     */
    private boolean enable;

    /**
     * Ads in this group with the priority.
     * The start sequence is prior to the end.
     */
    private ArrayList<BaseAd> ads;

    public ArrayList<BaseAd> getAds() {
        return ads;
    }

    public void setAds(ArrayList<BaseAd> ads) {
        this.ads = ads;
    }

    public boolean isEnable() {
        return this.enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String name) {
        this.placementName = name;
    }

    @Override
    public String toString() {
        return "placementName:" + placementName + " / "
                + "enable:" + enable + " / "
                + "ads=" + ads;
    }
}
