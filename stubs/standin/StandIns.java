// Starts the stand-ins for the servers the app talks to (ApiServer for the VPN backend, VpnNode for the VPN nodes)
// on this machine, at the addresses the manifest meta-data and stubs/standin/servers.json name.
package standin;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.concurrent.ThreadFactory;

public class StandIns implements Closeable {
    static final ThreadFactory DAEMON = runnable -> {
        Thread thread = new Thread(runnable, "standin");
        thread.setDaemon(true);
        return thread;
    };

    private static StandIns running;

    private final ApiServer apiServer;
    private final VpnNode vpnNode;

    private StandIns(ApiServer apiServer, VpnNode vpnNode) {
        this.apiServer = apiServer;
        this.vpnNode = vpnNode;
    }

    /** Starts with src/main/AndroidManifest.xml of the working directory. */
    public static StandIns start() throws IOException {
        return start(new File("src/main/AndroidManifest.xml"));
    }

    /**
     * Starts the API server (port from the manifest's meta-data vpn_sdk_api...) and the VPN nodes of
     * stubs/standin/servers.json of the same project; answers the running ones if this JVM has them already.
     */
    public static synchronized StandIns start(File manifest) throws IOException {
        Object other = System.getProperties().get(StandIns.class.getName());
        if (running == null && other instanceof Closeable) {
            // started by another class loader of this JVM (another Robolectric sandbox): its tests are over
            ((Closeable) other).close();
        }
        if (running == null) {
            File project = manifest.getAbsoluteFile().getParentFile().getParentFile().getParentFile();
            File dataFile = new File(project, "stubs/standin/servers.json");
            VpnNode vpnNode = new VpnNode(dataFile);
            try {
                running = new StandIns(new ApiServer(manifest, dataFile), vpnNode);
                System.getProperties().put(StandIns.class.getName(), running);
            } catch (IOException e) {
                vpnNode.close();
                throw e;
            }
        }
        return running;
    }

    @Override
    public void close() {
        synchronized (StandIns.class) {
            apiServer.close();
            vpnNode.close();
            if (running == this) {
                running = null;
            }
            System.getProperties().remove(StandIns.class.getName(), this);
        }
    }

    interface Binder<T> {
        T bind() throws IOException;
    }

    /** Binds, waiting up to a minute while another process (another test run) holds the address. */
    static <T> T bind(Binder<T> binder) throws IOException {
        long deadline = System.currentTimeMillis() + 60000L;
        while (true) {
            try {
                return binder.bind();
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline || String.valueOf(e.getMessage()).contains("ermission")) {
                    throw e;
                }
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    /** Runs the stand-ins until the process is stopped: args[0] is the manifest (default src/main/AndroidManifest.xml). */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? new File(args[0]) : new File("src/main/AndroidManifest.xml"));
        Thread.sleep(Long.MAX_VALUE);
    }
}
