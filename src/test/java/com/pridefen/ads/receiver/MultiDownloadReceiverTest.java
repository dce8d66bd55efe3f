package com.pridefen.ads.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pridefen.ads.core.CTService;
import com.pridefen.multidownload.entitis.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MultiDownloadReceiverTest {

    @Test
    public void failedDownloadOfOwnPackageDeletesTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field registered = MultiDownloadReceiver.class.getDeclaredField("registered");
        registered.setAccessible(true);
        registered.setBoolean(null, false);
        CTService.init(app, "slot1");

        String dir = app.getCacheDir().getPath() + "/";
        File file = new File(dir + "ct_tpl.zip");
        assertTrue(file.createNewFile());
        Intent other = new Intent("CM_ACTION_ERROR").putExtra("pkg", "some.other.app")
                .putExtra("fileInfo", new FileInfo(2, "ct_tpl.zip", dir));
        app.sendBroadcast(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(file.exists());

        Intent own = new Intent("CM_ACTION_ERROR").putExtra("pkg", app.getPackageName())
                .putExtra("fileInfo", new FileInfo(2, "ct_tpl.zip", dir));
        app.sendBroadcast(own);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
    }
}
