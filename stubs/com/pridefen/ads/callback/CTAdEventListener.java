// Stand-in for the CT ad SDK core (not served): the callbacks a CT ad request reports to its caller.
package com.pridefen.ads.callback;

import com.pridefen.ads.core.CTNative;
import com.pridefen.ads.vo.AdsNativeVO;

public interface CTAdEventListener {
    void onAdviewGotAdSucceed(CTNative ctNative);

    void onInterstitialLoadSucceed(CTNative ctNative);

    void onAdsVoGotAdSucceed(AdsNativeVO adsNativeVO);

    void onAdviewGotAdFail(CTNative ctNative);

    void onAdviewIntoLandpage(CTNative ctNative);

    void onStartLandingPageFail(CTNative ctNative);

    void onAdviewDismissedLandpage(CTNative ctNative);

    void onAdviewClicked(CTNative ctNative);

    void onAdviewClosed(CTNative ctNative);

    void onAdviewDestroyed(CTNative ctNative);
}
