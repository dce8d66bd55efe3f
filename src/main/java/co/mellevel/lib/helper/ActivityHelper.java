package co.mellevel.lib.helper;

/**
 * Remembers the app's screen that shows the VPN state, which the VPN notification opens.
 */
public class ActivityHelper {
    private static volatile Class<?> recordedActivity;

    public static void recordActivity(Class<?> activityClass) {
        recordedActivity = activityClass;
    }

    static Class<?> getRecordedActivity() {
        return recordedActivity;
    }
}
