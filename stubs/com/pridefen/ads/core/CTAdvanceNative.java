// Stand-in for the CT ad SDK core (not served): a native ad's data, and the view that holds the app's ad layout,
// wrapped and bound by the loader of the network that filled it.
package com.pridefen.ads.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pridefen.ads.loader.AdViewBinder;

public class CTAdvanceNative extends CTNative {
    private AdTemplateConfig.AdSourceType nativeAdSourceType;
    private AdViewBinder externalAdLoader;
    private String iconUrl;
    private String imageUrl;
    private String buttonStr;
    private String desc;
    private String title;
    private String rate;
    private String adChoiceLinkUrl;
    private String adChoiceIconUrl;

    public CTAdvanceNative(Context context) {
        super(context);
    }

    public void addADLayoutToADContainer(View adLayout) {
        if (adLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) adLayout.getParent()).removeView(adLayout);
        }
        removeAllViews();
        if (externalAdLoader == null) {
            addView(adLayout);
            return;
        }
        addView(externalAdLoader.wrapView(adLayout));
        externalAdLoader.bindView(adLayout);
    }

    public void setNativeAdSourceType(AdTemplateConfig.AdSourceType nativeAdSourceType) {
        this.nativeAdSourceType = nativeAdSourceType;
    }

    public void setExternalAdLoader(AdViewBinder externalAdLoader) {
        this.externalAdLoader = externalAdLoader;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getButtonStr() {
        return buttonStr;
    }

    public void setButtonStr(String buttonStr) {
        this.buttonStr = buttonStr;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setChoicesLinkUrl(String choicesLinkUrl) {
        this.adChoiceLinkUrl = choicesLinkUrl;
    }

    public void setAdChoiceLinkUrl(String adChoiceLinkUrl) {
        this.adChoiceLinkUrl = adChoiceLinkUrl;
    }

    public void setAdChoiceIconUrl(String adChoiceIconUrl) {
        this.adChoiceIconUrl = adChoiceIconUrl;
    }
}
