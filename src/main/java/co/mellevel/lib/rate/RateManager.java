/*
 * Decides whether the rating dialog may be shown for a named scene and builds it if so. loadConfig
 * parses a remote JSON document into one RateConfig per scene. buildRateDialog then runs
 * checkShowCondition, which counts the attempt in RatePrefs and applies in order: the
 * already-rated and low-rating blocks, the show cap, a guaranteed window for new users, a minimum
 * interval for old users and a repeating cycle. All state is static, and the tuning fields and
 * needFeedbackPage are overwritten by each check, so they reflect the scene checked last. Until a
 * config is loaded every scene is unknown and no dialog is built.
 */
package co.mellevel.lib.rate;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.rate.anim.RateLogger;
import co.mellevel.lib.rate.anim.RatePrefs;
import co.mellevel.lib.rate.config.RateConfig;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateManager {
    /**
     * Last JSON document that parsed; parseConfig reads from it.
     */
    private static JSONObject config = new JSONObject();
    /**
     * Scene name to parsed settings; empty until a config has been loaded.
     */
    private static HashMap<String, RateConfig> scenes = new HashMap<>();

    /**
     * Copied from the checked scene's show_market_hint for RateDialog. The tuning values below
     * start as defaults and are replaced by each check with the scene's nonzero values;
     * rateIntervalMins instead comes from the common section at parse time.
     */
    private static boolean needFeedbackPage = false;
    //新用户前几次一定展示
    private static int newUserShowTimes = 5;
    //每隔多少次
    private static int rateCycle = 5;
    //展示次数
    private static int showTimesPerCycle = 1;

    //展示的最短时间间隔
    private static int rateIntervalMins = 5;


    public static void loadDefaultConfig() {
        loadConfig("rating_config.json");
    }

    /**
     * Does nothing when the remote string is empty, keeping the current scenes. If the string is
     * not valid JSON the old document stays and scenes are rebuilt from it.
     */
    public static void loadConfig(String key) {
        String config = RemoteConfigManager.getConfigString(key);
        if (!TextUtils.isEmpty(config)) {
            try {
                RateManager.config = new JSONObject(config);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            scenes = parseConfig();
        }
    }

    /**
     * Returns null when the scene is unknown or the checks refuse, so callers must test the
     * result; every call counts as a show attempt.
     */
    public static RateDialog createRateDialog(Context context, String scene) {
        return buildRateDialog(context, scene, "", false);
    }

    private static RateDialog buildRateDialog(Context context, String scene, String tag, boolean checkTime) {

        RateDialog rateDialog = null;
        if (scenes == null || scenes.get(scene) == null) {
            StatAgent.onEvent(context, "rate_debug_rateParam", scene + "/" + (scenes == null ? "param null" : "getRateScene null"));

        } else {
            boolean canShow;
            // On an app version change, a stored rating below the scene's go_market_min_rate is
            // cleared so the user can be asked again; e.g. with a minimum of 3, a stored 2 resets
            // to 0 while a stored 4 stays.
            if (RateLogger.getVersionCode(context) != RatePrefs.getInt(context, "version_code")) {
                int clickStart = scenes.get(scene) == null ? 0 : scenes.get(scene).getMinStarToMarket();
                if (RatePrefs.getInt(context, "click_star_num") < clickStart) {
                    RatePrefs.putInt(context, "click_star_num", 0);
                }
                RatePrefs.putInt(context, "version_code", RateLogger.getVersionCode(context));
            }
            // A true checkTime would skip all checks; createRateDialog always passes false.
            canShow = checkTime || checkShowCondition(context, scene, false);

            if (canShow) {
                rateDialog = new RateDialog();
                rateDialog.setScene(scene);
            }
        }

        return rateDialog;
    }

    /**
     * checkByCount false persists the incremented attempt counter, while true only evaluates it. A
     * missing or disabled scene gives false.
     */
    private static boolean checkShowCondition(Context context, String scene, boolean checkByCount) {
        RateConfig rs = scenes.get(scene);
        if (rs != null && rs.getEnable()) {
            needFeedbackPage = rs.getShowMarketHint();
            // optInt yields 0 for a missing key, so zero keeps the previous value.
            if (rs.getNewShowTimes() != 0) {
                newUserShowTimes = rs.getNewShowTimes();
            }
            if (rs.getRateInterval() != 0) {
                rateCycle = rs.getRateInterval();
            }
            if (rs.getTimesAfterCycle() != 0) {
                showTimesPerCycle = rs.getTimesAfterCycle();
            }

            //当前是第几次
            int currentTimes = RatePrefs.getInt(context, "rate_try_show_times") + 1;
            if (!checkByCount) {
                RatePrefs.putInt(context, "rate_try_show_times", currentTimes);
            }
            RateLogger.log(">>当前第" + currentTimes + "次");
            int r = RatePrefs.getInt(context, "click_star_num");
            // A rating above the minimum means the user already rated high enough, and this gate
            // keeps blocking for good.
            if (r > rs.getMinStarToMarket()) {
                RateLogger.log("已经评星");
                return false;
            } else if (r > 0) {
                RateLogger.log("点击过1~3星，屏蔽20次");
                if (currentTimes - RatePrefs.getInt(context, "count_click_star") == 19) {
                    RatePrefs.putInt(context, "click_star_num", 0);
                    RatePrefs.putInt(context, "count_click_star", 0);
                }
                return false;
            }

            // -1 disables the cap. The comparison is strictly greater, so with a cap of 3 a fourth
            // show is still allowed and the fifth is blocked.
            int dayMaxShow = RateLogger.isNewUser(context) ? rs.getNewUserDayMaxShow() : rs.getDayMaxShow();
            if (dayMaxShow != -1 && RatePrefs.getInt(context, "rate_show_times") > dayMaxShow) {
                RateLogger.log("不符条件，超过最多次数:" + dayMaxShow + "次");
                return false;
            }

            // New users always see the dialog during their first newUserShowTimes attempts,
            // bypassing the interval and cycle gates below.
            if (RateLogger.isNewUser(context) && currentTimes <= newUserShowTimes) {
                RateLogger.log("新用户前" + newUserShowTimes + "次一定展示");
                return true;
            }
            // Old users are blocked within rateIntervalMins minutes of the last show; elapsed
            // minutes are floored by integer division, and -1 disables the gate.
            if (!RateLogger.isNewUser(context) && rateIntervalMins != -1 && rateIntervalMins > (System.currentTimeMillis() - RatePrefs.getLong(context, "last_show_millis")) / (1000 * 60)) {
                RateLogger.log("不符条件，在时间间隔" + rateIntervalMins + "分钟之内");
                return false;
            }

            //计算当前是否满足展示条件(周期)
            if (!isInShowCycle(currentTimes)) {
                RateLogger.log("不符合：每" + rateCycle + "次展示" + showTimesPerCycle + "次");
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns false only for a new user whose stored attempt count, without adding one, is within
     * the guaranteed window. A prior rating, a missing or disabled scene, or any other user gives
     * true. It also updates newUserShowTimes as checkShowCondition does.
     */
    public static boolean canShowRate(Context context, String scene) {
        //点击过星级返回true
        if (RatePrefs.getInt(context, "click_star_num") > 0) {
            return true;
        }

        RateConfig rs = scenes.get(scene);
        //为空或未启用返回true
        if (rs == null || !rs.getEnable()) {
            return true;
        }

        if (rs.getNewShowTimes() != 0) {
            newUserShowTimes = rs.getNewShowTimes();
        }

        //当前是第几次
        int currentTimes = RatePrefs.getInt(context, "rate_try_show_times");

        if (RateLogger.isNewUser(context) && currentTimes <= newUserShowTimes) {
            RateLogger.log("新用户前" + newUserShowTimes + "次一定展示");
            return false;
        }

        return true;
    }


    /**
     * Show slots start after the new-user window and recur every showTimesPerCycle + rateCycle
     * attempts, or just showTimesPerCycle when rateCycle is -1. Each slot covers showTimesPerCycle
     * attempts ending at newUserShowTimes + n * interval. With defaults 5, 5 and 1 the interval is
     * 6, so attempts 11, 17 and 23 show. With two per cycle the interval is 7, and 11, 12, 18 and
     * 19 show.
     */
    private static boolean isInShowCycle(int currentShowTimes) {
        boolean showIt = false;
        int interval = showTimesPerCycle;
        if (rateCycle != -1) {
            interval += rateCycle;
        }
        int n = 1;
        int i = 0;
        // Stops at the first slot end at or beyond the attempt, so an attempt before any slot is
        // checked once and yields false.
        while (i < currentShowTimes) {
            i = newUserShowTimes + n * interval;
            for (int j = 0; j < showTimesPerCycle; j++) {
                if (currentShowTimes == i - j) {
                    showIt = true;
                    break;
                }
            }
            if (showIt) break;
            n++;
        }
        return showIt;
    }


    /**
     * Expects scene to map each name to enable and a condition key into conditions, which supplies
     * template, new_show_times, rate_cycle and show_times_after_cycle. Each common value is copied
     * into every scene. A missing condition string throws JSONException, which ends parsing but
     * keeps the scenes already added.
     */
    private static HashMap<String, RateConfig> parseConfig() {
        HashMap<String, RateConfig> paramList;
        if (config == null || config.length() == 0) {
            paramList = new HashMap<>();
        } else {
            JSONObject jsonCommon = config.optJSONObject("common");
            JSONObject jsonScene = config.optJSONObject("scene");
            JSONObject jsonCondition = config.optJSONObject("conditions");
            paramList = new HashMap<>();
            Iterator keyIterator = jsonScene.keys();
            try {
                while (keyIterator.hasNext()) {
                    String key = (String) keyIterator.next();
                    RateConfig rateScene = new RateConfig();
                    JSONObject sceneItem = jsonScene.optJSONObject(key);
                    rateScene.setEnable(sceneItem.optBoolean("enable"));
                    if (jsonCondition != null) {
                        JSONObject cds = jsonCondition.optJSONObject(sceneItem.getString("condition"));

                        rateScene.setTemplate(cds.optInt("template"));
                        rateScene.setNewShowTimes(cds.optInt("new_show_times"));
                        rateScene.setRateInterval(cds.optInt("rate_cycle"));
                        rateScene.setTimesAfterCycle(cds.optInt("show_times_after_cycle"));
                    }

                    if (jsonCommon != null) {
                        // Global, so each scene parsed overwrites it, though all read the same
                        // common value.
                        rateIntervalMins = jsonCommon.optInt("rate_interval_mins");
                        rateScene.setMinStarToMarket(jsonCommon.optInt("go_market_min_rate"));
                        rateScene.setDayMaxShow(jsonCommon.optInt("max_rate_count"));
                        rateScene.setRateDelayLowStar(jsonCommon.optInt("rate_delay_low_star"));
                        rateScene.setBackSecondsLimit(jsonCommon.optInt("back_seconds_limit"));
                        JSONArray jsonArray = jsonCommon.optJSONArray("low_star_rate_country");
                        if (jsonArray != null) {
                            ArrayList<String> array = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                array.add(jsonArray.optString(i));
                            }
                            // A non-empty country list also gets ?? appended.
                            if (array.size() != 0) {
                                array.add("??");
                            }
                            rateScene.setAllowLowStarRateCountry(array);
                        }

                        rateScene.setTimesAfterLowStar(jsonCommon.optInt("times_after_low_star"));
                        //新用户最大展示次数
                        rateScene.setNewUserDayMaxShow(jsonCommon.optInt("new_max_rate_count"));
                        //展示的最短时间间隔,分钟
                        rateScene.setRatingIntervalMins(jsonCommon.optInt("rate_interval_mins"));
                        rateScene.setNeedFbPage(jsonCommon.optBoolean("need_feedback_page"));
                        rateScene.setShowMarketHint(jsonCommon.optBoolean("show_market_hint"));
                        rateScene.setRateTitle(jsonCommon.optString("rate_title"));
                        rateScene.setRateDesc(jsonCommon.optString("rate_desc"));
                        rateScene.setCancelText(jsonCommon.optString("cancel_text"));
                        rateScene.setRateText(jsonCommon.optString("rate_text"));
                        rateScene.setFbTitle(jsonCommon.optString("fb_title"));
                        rateScene.setFbDesc(jsonCommon.optString("fb_desc"));
                        rateScene.setFbText(jsonCommon.optString("fb_text"));
                    }
                    paramList.put(key, rateScene);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RateLogger.log("parseParam=" + paramList);
        }
        return paramList;
    }

    /**
     * Package-private; reflects the scene of the most recent show check, which can differ from an
     * open dialog's scene if another check ran since.
     */
    static boolean isNeedFeedbackPage() {
        return needFeedbackPage;
    }
}
