/*
 * Checks the SDK's handling of the download-error broadcast, and that its two broadcast receivers
 * are registered as not exported. startSdk resets each receiver's static registered flag before
 * CTService.init, so both register again on each test's new application.
 */
package com.pridefen.ads.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pridefen.ads.core.CTService;
import com.pridefen.multidownload.entitis.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MultiDownloadReceiverTest {

    /** Starts the SDK on this test's application (the receivers register once per process). */
    private static Application startSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> receiver : new Class<?>[]{MultiDownloadReceiver.class, DebugSwitchReceiver.class}) {
            Field registered = receiver.getDeclaredField("registered");
            registered.setAccessible(true);
            registered.setBoolean(null, false);
        }
        CTService.init(app, "slot1");
        return app;
    }

    @Test
    public void failedDownloadOfOwnPackageDeletesTheFile() throws Exception {
        Application app = startSdk();

        // Ends in a slash because the file path below is built by plain concatenation of this
        // directory and the name.
        String dir = app.getCacheDir().getPath() + "/";
        File file = new File(dir + "ct_tpl.zip");
        assertTrue(file.createNewFile());
        // An error broadcast naming another package must leave the file in place.
        Intent other = new Intent("CM_ACTION_ERROR").putExtra("pkg", "some.other.app")
                .putExtra("fileInfo", new FileInfo(2, "ct_tpl.zip", dir));
        app.sendBroadcast(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(file.exists());

        // The same broadcast for this app's own package makes the receiver delete the file that
        // the FileInfo names.
        Intent own = new Intent("CM_ACTION_ERROR").putExtra("pkg", app.getPackageName())
                .putExtra("fileInfo", new FileInfo(2, "ct_tpl.zip", dir));
        app.sendBroadcast(own);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
    }

    @Test
    public void sdkReceiversTakeNoBroadcastsFromOtherApps() throws Exception {
        Application app = startSdk();

        int found = 0;
        // Checks every receiver registered on the application; only those whose filter has the
        // error or debug action are counted.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction("CM_ACTION_ERROR") || wrapper.intentFilter.hasAction("com.pridefen.ads.Debug")) {
                // The RECEIVER_NOT_EXPORTED bit must be set in the registration flags.
                assertTrue(wrapper.toString(), (wrapper.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
                found++;
            }
        }
        // Exactly two matches: one per receiver, with neither registered twice.
        assertEquals(2, found);
    }
}
