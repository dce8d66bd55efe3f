/*
 * Checks that DeviceUtils.getMetaData returns the manifest meta-data value for a declared key, and
 * an empty string rather than null for a key the manifest lacks.
 */
package co.mellevel.lib.vip.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void metaDataIsTheManifestValueOrEmptyWhenNotDeclared() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com_config", DeviceUtils.getMetaData(app, "key_ad_config"));
        assertEquals("", DeviceUtils.getMetaData(app, "not_declared"));
    }
}
