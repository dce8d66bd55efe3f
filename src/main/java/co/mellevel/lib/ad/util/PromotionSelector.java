/*
 * Picks one promotion entry from the remote "promotion_config" JSON by weighted random choice.
 * Entries whose app_pkg_name is already installed are skipped. Each remaining entry weighs its
 * "ratio", 100 when absent. Null comes back when there is no config, no candidate, or any JSON
 * error.
 */
package co.mellevel.lib.ad.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Random;

import co.mellevel.lib.stat.config.RemoteConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionSelector {
    public static JSONObject selectPromotion(Context context) {
        JSONObject configObject = RemoteConfigManager.getConfigJson("promotion_config");
        JSONObject promotion = null;
        try {
            if (configObject != null) {
                JSONArray promotions = configObject.getJSONArray("promotion");
                JSONArray usefulArray = new JSONArray();
                int totalRatio = 0;
                // Entries without a package name are always candidates. The first pass filters and
                // sums the weights, and the second pass below picks one.
                for (int i = 0; i < promotions.length(); i++) {
                    JSONObject item = promotions.getJSONObject(i);
                    String packName = item.optString("app_pkg_name");
                    if (!TextUtils.isEmpty(packName)) {
                        boolean isInstalled = AdHelper.isAppInstalled(context, packName);
                        if (!isInstalled) {
                            usefulArray.put(item);
                            int itemRatio = item.optInt("ratio", 100);
                            totalRatio += itemRatio;
                        }
                    } else {
                        usefulArray.put(item);
                        int itemRatio = item.optInt("ratio", 100);
                        totalRatio += itemRatio;
                    }
                }

                if (usefulArray.length() == 0) {
                    return promotion;
                }

                // Seeded from the clock, so calls in the same millisecond draw the same number.
                Random random = new Random(System.currentTimeMillis());
                // Worked example: ratios 100 and 50 give a total of 150 and mod in 0..149. Values
                // 0..99 pick the first entry and 100..149 the second. If every ratio is 0, mod is
                // 0 and no running total exceeds it, so the result is null.
                int mod = totalRatio <= 0 ? 0 : random.nextInt(totalRatio);
                // Reset to serve as the running sum while walking the candidates.
                totalRatio = 0;
                for (int i = 0; i < usefulArray.length(); i++) {
                    JSONObject item = usefulArray.getJSONObject(i);
                    int itemRatio = item.optInt("ratio", 100);
                    totalRatio += itemRatio;

                    if (mod < totalRatio) {
                        promotion = item;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            promotion = null;
        }
        return promotion;
    }
}
