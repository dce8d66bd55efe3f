// Stand-in for the CT ad SDK core (not served): the messages a loader sends through RequestHolder.
package com.pridefen.ads.enums;

public enum CTMsgEnum {
    MSG_ID_AD_DATA_SUCCESSFUL,
    MSG_ID_AD_DATA_INVALID,
    MSG_ID_LANDING_PAGE_SHOW,
    MSG_ID_LANDING_PAGE_CLOSED,
    MSG_ID_AD_CLICK_CLOSED,
    MSG_ID_INTERSTITIAL_AD_ON_OPEN
}
