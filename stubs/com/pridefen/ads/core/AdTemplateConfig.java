// Stand-in for the CT ad SDK core (not served): the per-slot ad config CT's server sends; with no server it is empty.
package com.pridefen.ads.core;

import java.util.HashMap;
import java.util.Map;

public class AdTemplateConfig {
    public enum AdSourceType { ct, fb, ad_c, ad_d }

    public String fb_imp;
    public String admob_imp;
    public Map<String, Template> template = new HashMap<>();

    public static class Template {
        public String tl;
    }
}
