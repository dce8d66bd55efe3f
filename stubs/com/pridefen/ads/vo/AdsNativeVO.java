// Stand-in for the CT ad SDK core (not served): the plain ad data object of CT's own ads (none load here).
package com.pridefen.ads.vo;

public class AdsNativeVO {
}
