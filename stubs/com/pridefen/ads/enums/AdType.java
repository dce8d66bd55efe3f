// Stand-in for the CT ad SDK core (not served): the kind of an ad request.
package com.pridefen.ads.enums;

public enum AdType {
    BANNER, NATIVE
}
