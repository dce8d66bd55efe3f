/*
 * Returns the shared AppTypeConfig instance, just as AppTypeConfig.getInstance does.
 */
package co.mellevel.lib.stat;

public class AppTypeProvider {

    public static AppTypeConfig getAppType() {
        return AppTypeConfig.getInstance();
    }
}
