/*
 * Checks that OpenVpnProcess calls its listener's onStopped once the openvpn program exits. The
 * test installs the executable into a lib folder beside the app's files dir. It writes a
 * client.conf in the cache dir whose only directive points the management interface at a loopback
 * server socket, and starts the process. It then accepts the one management connection and closes
 * it at once. A latch counted down in onStopped records the exit.
 */
package co.mellevel.lib.openvpn;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import co.mellevel.lib.utils.FileUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.OpenVpnExecutable;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnProcessTest {

    @Test
    public void theListenerHearsThatOpenvpnExited() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OpenVpnExecutable.install(new File(app.getFilesDir().getParentFile(), "lib"));
        final CountDownLatch stopped = new CountDownLatch(1);
        // Port 0 lets the system pick a free port. A backlog of 1 is enough for the single
        // connection expected, and binding to loopback keeps the socket off other interfaces.
        try (ServerSocket management = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            FileUtils.writeString(new File(app.getCacheDir(), "client.conf").getPath(),
                    "management 127.0.0.1 " + management.getLocalPort() + "\n", "UTF-8");
            OpenVpnProcess process = new OpenVpnProcess(app);
            process.setListener(new OpenVpnProcess.ProcessListener() {
                public void onStarted() { }
                public void onStopped() { stopped.countDown(); }
                public void onError(String msg) { }
            });
            process.start();
            // Without a timeout, accept() would block forever if openvpn never connects, and the
            // test would hang instead of failing.
            management.setSoTimeout(20000);
            management.accept().close(); // openvpn exits when its management channel closes
            // await gives the exit up to 20 seconds to reach the listener. A false result, meaning
            // the latch was never counted down, fails the test.
            assertTrue(stopped.await(20, TimeUnit.SECONDS));
        }
    }
}
