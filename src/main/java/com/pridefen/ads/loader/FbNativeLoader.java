/*
 * Handles Facebook Audience Network native ad callbacks for one request. It either fills the
 * request's CTAdvanceNative fields or renders the slot's HTML template with the ad's assets,
 * choosing between them with requestHolder.isNative(). Both paths end in reportSuccess, which
 * sends the success message and may fire an impression URL. As an AdViewBinder, it registers the
 * caller's view with the ad and leaves views unwrapped. Errors become invalid-data messages, and
 * when an AdError exists its code also goes to FbErrorReporter.
 */
package com.pridefen.ads.loader;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.pridefen.ads.core.AdTemplateConfig;
import com.pridefen.ads.core.CTAdvanceNative;
import com.pridefen.ads.core.RequestHolder;
import com.pridefen.ads.enums.CTMsgEnum;
import com.pridefen.ads.utils.Utils;
import com.pridefen.ads.utils.YeLog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FbNativeLoader implements AdViewBinder, AdListener {
    /**
     * The ad this listener expects. onAdLoaded treats a load for any other Ad instance as invalid.
     */
    public NativeAd nativeAd;
    /**
     * Supplies the HTML template per slot id and the fb_imp impression URL.
     */
    public AdTemplateConfig templateConfig;

    public RequestHolder requestHolder;

    @Override
    public final void onError(Ad ad, AdError adError) {
        String errMsg;
        // A null AdError still produces a message, but only a non-null one is passed to
        // FbErrorReporter.
        if (adError == null) {
            errMsg = "AdError is null";
        } else {
            errMsg = "CODE=" + adError.getErrorCode() + "::MSG=" + adError.getErrorMessage();
        }

        YeLog.d("FbNativeAdLoader:::onError = " + errMsg);
        this.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_INVALID, "Facebook Error=" + errMsg);
        if (adError != null) {
            FbErrorReporter.report(adError.getErrorCode());
        }

    }

    @Override
    public final void onAdClicked(Ad ad) {
        YeLog.d("FbNativeAdLoader:::onAdClicked");
        // Clicks go straight to the client's listener with the holder's native object. No message
        // id is sent.
        this.requestHolder.getClientEventListener().onAdviewClicked(this.requestHolder.getCTNative());
    }




    @Override
    public final void onLoggingImpression(Ad ad) {
        YeLog.d("FbNativeAdLoader:::onLoggingImpression");
    }

    @Override
    public final void onAdLoaded(Ad ad) {
        YeLog.d("FbNativeAdLoader:::onAdLoaded");
        // Reference equality confirms that the callback belongs to this loader's ad and that the
        // ad is not null.
        if (this.nativeAd != null && this.nativeAd == ad) {

            // Clears any earlier view registration before the ad is registered again, either below
            // or through bindView.
            this.nativeAd.unregisterView();
            this.nativeAd.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    // Both branches return false, so touches are never consumed by this listener.
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            return false;
                        default:
                            return false;
                    }
                }
            });

            // Native requests get the raw fields and return here. The template path below runs
            // only for other requests.
            if (requestHolder.isNative()) {
                CTAdvanceNative ctAdvanceNative = (CTAdvanceNative)requestHolder.getCTNative();
                ctAdvanceNative.setNativeAdSourceType(AdTemplateConfig.AdSourceType.fb);
                ctAdvanceNative.setExternalAdLoader(this);
                ctAdvanceNative.setIconUrl(this.nativeAd.getAdIcon().getUrl());
                ctAdvanceNative.setImageUrl(this.nativeAd.getAdCoverImage().getUrl());
                ctAdvanceNative.setButtonStr(this.nativeAd.getAdCallToAction());
                ctAdvanceNative.setChoicesLinkUrl(this.nativeAd.getAdChoicesLinkUrl());
                ctAdvanceNative.setDesc(this.nativeAd.getAdBody());
                ctAdvanceNative.setTitle(this.nativeAd.getAdTitle());
                NativeAd.Rating starRating = this.nativeAd.getAdStarRating();
                // Rating is optional. Without one, the rate field is left unset.
                if (starRating != null) ctAdvanceNative.setRate(String.valueOf(starRating.getValue()));
                ctAdvanceNative.setAdChoiceLinkUrl(this.nativeAd.getAdChoicesLinkUrl());
                ctAdvanceNative.setAdChoiceIconUrl(this.nativeAd.getAdChoicesIcon().getUrl());

                reportSuccess();
                return;
            }

            // Using Fbtemplate.
            String template = this.templateConfig.template.get(requestHolder.getSlotId()).tl;
            if (Utils.isEmpty(template)) {
                this.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_INVALID, "Emtpy H5 template");
                return;
            }
            // Each tag is replaced once, and null values become empty text. For example, {$title}
            // with the title Go $5 becomes Go $5 literally.
            String s = FbNativeLoader.replaceTag(template, "{$icon}", this.nativeAd.getAdIcon().getUrl());
            s = FbNativeLoader.replaceTag(s, "{$title}", this.nativeAd.getAdTitle());

            s = FbNativeLoader.replaceTag(s, "{$img}", this.nativeAd.getAdCoverImage().getUrl());
            s = FbNativeLoader.replaceTag(s, "{$desc}", this.nativeAd.getAdBody());
            s = FbNativeLoader.replaceTag(s, "{$btntext}", this.nativeAd.getAdCallToAction());
            s = FbNativeLoader.replaceTag(s, "{$subtitle}", this.nativeAd.getAdSubtitle());
            s = FbNativeLoader.replaceTag(s, "{$aclink}", this.nativeAd.getAdChoicesLinkUrl());

            NativeAd.Rating starRating = this.nativeAd.getAdStarRating();
            // Without a rating, the {$rank} tag stays in the output unchanged.
            if (starRating != null) {
                s = FbNativeLoader.replaceTag(s, "{$rank}", String.valueOf(starRating.getValue()));
            }

            //Registers a View for user interaction events.
            nativeAd.registerViewForInteraction(requestHolder.getCTNative().getInteractionView());

            // The interaction view was registered above, before this check, so it stays registered
            // even when the rendered string is empty.
            if (TextUtils.isEmpty(s)) {
                this.requestHolder.getRequestHandler().sendMsg(CTMsgEnum.MSG_ID_AD_DATA_INVALID, "Empty H5 String");
            } else {
                this.requestHolder.setH5String(s);

                reportSuccess();
            }

        } else {
            YeLog.d("FbNativeAdLoader:::onAdLoaded = nativeAd is null");
            this.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_INVALID, "Facebook Error = nativeAd is null");
        }
    }




    /**
     * Pattern.quote matches the tag literally, and Matcher.quoteReplacement keeps $ and \ in the
     * value literal. Only the first occurrence of the tag is replaced.
     */
    private static String replaceTag(String text, String tag, String value) {
        String replacement = value;
        if (value == null) {
            replacement = "";
        }

        return text.replaceFirst(Pattern.quote(tag), Matcher.quoteReplacement(replacement));
    }

    /**
     * The success payload is always the fb source type. The impression is fired only when fb_imp
     * is non-empty, with placement_id mapped to the holder's Facebook id.
     */
    private void reportSuccess() {
        this.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_SUCCESSFUL,
                AdTemplateConfig.AdSourceType.fb);
        String imp = this.templateConfig.fb_imp;
        if (Utils.isNotEmpty(imp)) {
            HashMap<String, String> replaceValueMap = new HashMap();
            replaceValueMap.put("placement_id", this.requestHolder.getFbId());
            ImpressionTracker.track(imp, replaceValueMap, this.requestHolder);
        }

    }

    @Override
    public void bindView(View v){
        // Requires nativeAd to be set. The view passed in becomes the ad's interaction view.
        nativeAd.registerViewForInteraction(v);
    }

    /**
     * No container is needed, so the view is returned as is.
     */
    @Override
    public View wrapView(View v){
        return v;
    }



}
