/*
 * Returns the shared AppTypeConfig instance, the same one that getInstance gives.
 */
package co.mellevel.lib.stat;

public class AppTypeHelper {

    public static AppTypeConfig getAppType() {
        return AppTypeConfig.getInstance();
    }
}
