// Stand-in for the CT ad SDK core (not served): debug switches that DebugSwitchReceiver sets.
package com.pridefen.ads.config;

public final class DebugConfig {
    public static boolean logEnabled = false;
    public static boolean testEnabled = false;
}
