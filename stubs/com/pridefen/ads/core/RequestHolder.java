// Stand-in for the CT ad SDK core (not served): one ad request; carries a loader's messages to the caller's
// CTAdEventListener on the main thread. With no CT server, the slot id is the placement id in each network.
package com.pridefen.ads.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.pridefen.ads.callback.CTAdEventListener;
import com.pridefen.ads.enums.CTMsgEnum;
import com.pridefen.ads.utils.YeLog;

public class RequestHolder {
    private final String slotId;
    private final CTNative ctNative;
    private final CTAdEventListener clientEventListener;
    private final AdTemplateConfig adTemplateConfig;
    private final AdTemplateConfig.AdSourceType adSourceType;
    private final boolean isNative;
    private final RequestHandler requestHandler = new RequestHandler();
    private String h5String;

    public RequestHolder(String slotId, CTNative ctNative, CTAdEventListener clientEventListener,
                         AdTemplateConfig adTemplateConfig, AdTemplateConfig.AdSourceType adSourceType, boolean isNative) {
        this.slotId = slotId;
        this.ctNative = ctNative;
        this.clientEventListener = clientEventListener;
        this.adTemplateConfig = adTemplateConfig;
        this.adSourceType = adSourceType;
        this.isNative = isNative;
    }

    public void sendAdMsg(CTMsgEnum msg) {
        requestHandler.sendMsg(msg, null);
    }

    public void sendAdMsg(CTMsgEnum msg, Object obj) {
        requestHandler.sendMsg(msg, obj);
    }

    public RequestHandler getRequestHandler() {
        return requestHandler;
    }

    public CTNative getCTNative() {
        return ctNative;
    }

    public CTAdEventListener getClientEventListener() {
        return clientEventListener;
    }

    public AdTemplateConfig getAdTemplateConfig() {
        return adTemplateConfig;
    }

    public AdTemplateConfig.AdSourceType getAdSourceType() {
        return adSourceType;
    }

    public boolean isNative() {
        return isNative;
    }

    public String getSlotId() {
        return slotId;
    }

    public String getFbId() {
        return slotId;
    }

    public String getAdMobUnitId() {
        return slotId;
    }

    public void setAdView(View adView) {
        ctNative.removeAllViews();
        ctNative.addView(adView);
    }

    public void setH5String(String h5String) {
        this.h5String = h5String;
    }

    public class RequestHandler extends Handler {
        RequestHandler() {
            super(Looper.getMainLooper());
        }

        public void sendMsg(CTMsgEnum msg, Object obj) {
            sendMessage(obtainMessage(msg.ordinal(), obj));
        }

        @Override
        public void handleMessage(Message m) {
            CTMsgEnum msg = CTMsgEnum.values()[m.what];
            YeLog.d("RequestHolder:::" + slotId + " " + msg + " " + m.obj);
            if (clientEventListener == null) return;
            switch (msg) {
                case MSG_ID_AD_DATA_SUCCESSFUL:
                    clientEventListener.onAdviewGotAdSucceed(ctNative);
                    break;
                case MSG_ID_AD_DATA_INVALID:
                    clientEventListener.onAdviewGotAdFail(ctNative);
                    break;
                case MSG_ID_LANDING_PAGE_SHOW:
                    clientEventListener.onAdviewIntoLandpage(ctNative);
                    break;
                case MSG_ID_LANDING_PAGE_CLOSED:
                    clientEventListener.onAdviewDismissedLandpage(ctNative);
                    break;
                case MSG_ID_AD_CLICK_CLOSED:
                    clientEventListener.onAdviewClosed(ctNative);
                    break;
                default:
            }
        }
    }
}
