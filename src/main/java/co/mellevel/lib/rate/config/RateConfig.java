/*
 * Holds the rating prompt's settings as a plain mutable bean: flags, counters, thresholds, a
 * country list, and texts for the dialog and a second page. Nothing here checks or derives a
 * value. Every field keeps its Java default of false, 0 or null until a setter runs, so an unset
 * config is disabled and all its limits are zero. Only some fields have getters, and the rest can
 * only be set from outside.
 */
package co.mellevel.lib.rate.config;

import java.util.ArrayList;

public class RateConfig {
    /**
     * Defaults to false, so getEnable reports disabled until setEnable(true) is called.
     */
    private boolean enable;
    private int template;
    private int newShowTimes;
    private int rateInterval;
    private int timesAfterCycle;
    private int minStarToMarket;
    private int dayMaxShow;
    private int rateDelayLowStar;
    private int backSecondsLimit;
    /**
     * Null until set. The setter stores the caller's list itself, not a copy, so later changes to
     * that list show here.
     */
    private ArrayList<String> allowLowStarRateCountry;
    private int timesAfterLowStar;
    private int newUserDayMaxShow;
    private int ratingIntervalMins;
    private boolean needFbPage;
    private boolean showMarketHint;
    /**
     * Each text field stays null until its setter gives it a value.
     */
    private String rateTitle;
    private String rateDesc;
    private String cancelText;
    private String rateText;
    private String fbTitle;
    private String fbDesc;
    private String fbText;

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setTemplate(int template) {
        this.template = template;
    }

    public int getNewShowTimes() {
        return newShowTimes;
    }

    public void setNewShowTimes(int newShowTimes) {
        this.newShowTimes = newShowTimes;
    }

    public int getRateInterval() {
        return rateInterval;
    }

    public void setRateInterval(int rateInterval) {
        this.rateInterval = rateInterval;
    }

    public int getTimesAfterCycle() {
        return timesAfterCycle;
    }

    public void setTimesAfterCycle(int timesAfterCycle) {
        this.timesAfterCycle = timesAfterCycle;
    }

    public int getMinStarToMarket() {
        return minStarToMarket;
    }

    public void setMinStarToMarket(int minStarToMarket) {
        this.minStarToMarket = minStarToMarket;
    }

    public int getDayMaxShow() {
        return dayMaxShow;
    }

    public void setDayMaxShow(int dayMaxShow) {
        this.dayMaxShow = dayMaxShow;
    }

    public void setRateDelayLowStar(int rateDelayLowStar) {
        this.rateDelayLowStar = rateDelayLowStar;
    }

    public void setBackSecondsLimit(int backSecondsLimit) {
        this.backSecondsLimit = backSecondsLimit;
    }

    public void setAllowLowStarRateCountry(ArrayList<String> allowLowStarRateCountry) {
        this.allowLowStarRateCountry = allowLowStarRateCountry;
    }

    public void setTimesAfterLowStar(int timesAfterLowStar) {
        this.timesAfterLowStar = timesAfterLowStar;
    }

    public int getNewUserDayMaxShow() {
        return newUserDayMaxShow;
    }

    public void setNewUserDayMaxShow(int newUserDayMaxShow) {
        this.newUserDayMaxShow = newUserDayMaxShow;
    }

    public void setRatingIntervalMins(int ratingIntervalMins) {
        this.ratingIntervalMins = ratingIntervalMins;
    }

    public void setNeedFbPage(boolean needFbPage) {
        this.needFbPage = needFbPage;
    }

    public boolean getShowMarketHint() {
        return showMarketHint;
    }

    public void setShowMarketHint(boolean showMarketHint) {
        this.showMarketHint = showMarketHint;
    }

    public void setRateTitle(String rateTitle) {
        this.rateTitle = rateTitle;
    }

    public void setRateDesc(String rateDesc) {
        this.rateDesc = rateDesc;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setRateText(String rateText) {
        this.rateText = rateText;
    }

    public void setFbTitle(String fbTitle) {
        this.fbTitle = fbTitle;
    }

    public void setFbDesc(String fbDesc) {
        this.fbDesc = fbDesc;
    }

    public void setFbText(String fbText) {
        this.fbText = fbText;
    }

    @Override
    public String toString() {
        // Prints only the fields that have getters, leaving out the template, the low-star and
        // interval settings, the country list and all texts.
        return "RateConfig{enable=" + enable + ", newShowTimes=" + newShowTimes + ", rateInterval=" + rateInterval
                + ", timesAfterCycle=" + timesAfterCycle + ", minStarToMarket=" + minStarToMarket + ", dayMaxShow=" + dayMaxShow
                + ", newUserDayMaxShow=" + newUserDayMaxShow + ", showMarketHint=" + showMarketHint + "}";
    }
}
