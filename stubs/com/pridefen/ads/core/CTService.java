// Stand-in for the CT ad SDK core (not served): starts the SDK's receivers and hands a native request to the
// loader of the source adSourceType names (fb, ad_c, ad_d). CT's own ads ("ct" or none set) come from CT's
// server, which is not here, so such a request reports no fill.
package com.pridefen.ads.core;

import android.content.Context;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.facebook.ads.NativeAd;
import com.pridefen.ads.callback.CTAdEventListener;
import com.pridefen.ads.enums.CTImageRatioType;
import com.pridefen.ads.enums.CTMsgEnum;
import com.pridefen.ads.loader.AdMobNativeLoader;
import com.pridefen.ads.loader.FbNativeLoader;
import com.pridefen.ads.receiver.DebugSwitchReceiver;
import com.pridefen.ads.receiver.MultiDownloadReceiver;
import com.pridefen.ads.utils.ContextHolder;
import com.pridefen.ads.utils.YeLog;

public final class CTService {
    public static String adSourceType;
    private static final AdTemplateConfig templateConfig = new AdTemplateConfig();

    public static void init(Context context, String slotId) {
        ContextHolder.init(context);
        DebugSwitchReceiver.register(context);
        MultiDownloadReceiver.register(context);
        YeLog.i("CTService:::init slot=" + slotId);
    }

    public static CTAdvanceNative getAdvanceNative(String slotId, Context context, CTImageRatioType ratioType,
                                                   CTAdEventListener listener) {
        ContextHolder.init(context);
        CTAdvanceNative ctNative = new CTAdvanceNative(context);
        String source = adSourceType == null ? "ct" : adSourceType;
        RequestHolder holder = new RequestHolder(slotId, ctNative, listener, templateConfig,
                AdTemplateConfig.AdSourceType.valueOf(source), true);
        YeLog.d("CTService:::getAdvanceNative slot=" + slotId + " source=" + source + " ratio=" + ratioType);
        if ("fb".equals(source)) {
            FbNativeLoader loader = new FbNativeLoader();
            loader.requestHolder = holder;
            loader.templateConfig = templateConfig;
            loader.nativeAd = new NativeAd(context, holder.getFbId());
            loader.nativeAd.setAdListener(loader);
            loader.nativeAd.loadAd();
        } else if ("ad_c".equals(source) || "ad_d".equals(source)) {
            AdMobNativeLoader loader = new AdMobNativeLoader();
            loader.requestHolder = holder;
            loader.sourceType = holder.getAdSourceType();
            AdLoader.Builder builder = new AdLoader.Builder(context, holder.getAdMobUnitId()).withAdListener(loader);
            if (loader.sourceType == AdTemplateConfig.AdSourceType.ad_d) {
                builder.forAppInstallAd(new AdMobNativeLoader.AppInstallAdListener(loader));
            } else {
                builder.forContentAd(new AdMobNativeLoader.ContentAdListener(loader));
            }
            builder.build().loadAd(new AdRequest.Builder().build());
        } else {
            holder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_INVALID, "No fill: no CT server");
        }
        return ctNative;
    }
}
