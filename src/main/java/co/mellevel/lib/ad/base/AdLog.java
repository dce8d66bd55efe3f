/*
 * Static logging entry point that accepts a single message string.
 */
package co.mellevel.lib.ad.base;

public class AdLog {

    public static void log(String content) {
    }
}
