package co.mellevel.lib;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's side of VpnService.Builder.establish(), which Robolectric lacks: hands out a tun, here one end of a pipe.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static volatile int established;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        established++;
        return ParcelFileDescriptor.createPipe()[0];
    }
}
