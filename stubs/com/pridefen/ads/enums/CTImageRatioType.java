// Stand-in for the CT ad SDK core (not served): the image ratio a native request asks for.
package com.pridefen.ads.enums;

public enum CTImageRatioType {
    RATIO_19_TO_10
}
