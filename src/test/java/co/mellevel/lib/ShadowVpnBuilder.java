package co.mellevel.lib;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's side of VpnService.Builder.establish(), which Robolectric lacks: hands out a tun, here one end of a pipe.
 * Also its side of addDisallowedApplication (Robolectric has no package service for it): an installed app is kept
 * out of the tunnel, one that isn't installed is refused with NameNotFoundException as the API says.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * Counts establish() calls across the whole run; nothing resets it.
     */
    public static volatile int established;
    /**
     * Filled from the VPN thread and read by the test thread, and shared across tests, so a test
     * that checks it clears it first.
     */
    public static final List<String> disallowed = new CopyOnWriteArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        established++;
        // Index 0 is the read end of the pipe.
        return ParcelFileDescriptor.createPipe()[0];
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // This throws NameNotFoundException for a package that isn't installed before anything is
        // added, so the list holds only installed apps.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowed.add(packageName);
        // The real builder is returned so chained builder calls keep working.
        return builder;
    }
}
