/*
 * Runs one session's control side on its own thread: it reads the management address from the
 * cached client.conf, waits up to 30 s for openvpn to connect, switches on state and byte count
 * reports and then handles reported lines until the channel closes or openvpn reports EXITING. The
 * StatusCallback hears a status only when it changes, and every error goes out as ERROR_FATAL.
 * stopThread can be called from another thread; it sets a volatile flag and sends SIGTERM on an
 * executor thread. The finally block of run closes the sockets and tun and reports disconnected.
 */
package co.mellevel.lib.openvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import co.mellevel.lib.utils.AppPrefs;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.TaskExecutor;
import co.mellevel.lib.utils.TrafficMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Follows the openvpn process over its management channel: listens on the address that client.conf names
 * ({@code management <host> <port>} with {@code management-client}), takes the state changes and byte counts
 * openvpn reports, establishes the tun through the service's Builder once openvpn has an address, and reports
 * the statuses: 3 connecting, 4 channel ready (the service then starts openvpn), 8 connected, 0 disconnected.
 */
public class VpnThread extends Thread {
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTING = 3;
    public static final int STATUS_WAIT_PROCESS = 4;
    public static final int STATUS_CONNECTED = 8;
    public static final int ERROR_FATAL = 2;

    /**
     * Session name the system shows for the tun; being static, it applies to every thread that
     * establishes afterwards.
     */
    public static String profileName = "VPN";

    /**
     * accept() throws SocketTimeoutException after this many ms without openvpn, which run reports
     * as fatal unless stopped.
     */
    private static final int ACCEPT_TIMEOUT = 30 * 1000;
    /**
     * Seconds between the byte count reports requested from openvpn.
     */
    private static final int BYTECOUNT_INTERVAL = 2;

    private final OpenVpnService service;
    private final VpnService.Builder builder;
    private final StatusCallback callback;
    /**
     * volatile because stopThread and getStatus run on threads other than this one.
     */
    private volatile int status = STATUS_DISCONNECTED;
    private volatile boolean stopped = false;
    private ServerSocket serverSocket;
    private Socket socket;
    private ParcelFileDescriptor tun;

    public interface StatusCallback {
        void onStatusChanged(int status);

        void onError(int errStatus, String errMsg);
    }

    public VpnThread(OpenVpnService service, VpnService.Builder builder, StatusCallback callback) {
        super("VpnThread");
        this.service = service;
        this.builder = builder;
        this.callback = callback;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void run() {
        setStatus(STATUS_CONNECTING);
        try {
            String[] management = readManagement(new File(service.getCacheDir(), "client.conf"));
            if (management == null) {
                callback.onError(ERROR_FATAL, "client.conf names no management channel");
                return;
            }
            // Backlog 1, as only the single openvpn client is expected; a non-numeric port throws
            // NumberFormatException, caught below as a RuntimeException.
            serverSocket = new ServerSocket(Integer.parseInt(management[1]), 1, InetAddress.getByName(management[0]));
            serverSocket.setSoTimeout(ACCEPT_TIMEOUT);
            // stopThread may have run while the socket was being opened; returning here still
            // reaches the finally block.
            if (stopped) {
                return;
            }
            // Status 4 tells the service the channel is listening, so it can start openvpn, which
            // connects back.
            setStatus(STATUS_WAIT_PROCESS);
            socket = serverSocket.accept();
            // With openvpn connected, the listener is closed so no second client can connect.
            FileUtils.closeQuietly(serverSocket);
            // These commands make openvpn push the >STATE and >BYTECOUNT lines the loop below
            // handles.
            send("state on");
            send("bytecount " + BYTECOUNT_INTERVAL);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (OpenVpnService.isDebugEnabled()) Log.v("openvpn", "management: " + line);
                if (line.startsWith(">STATE:")) {
                    // Strips the 7 characters of ">STATE:"; the fields are then time, state name,
                    // description, local ip and more.
                    if (!handleState(line.substring(7).split(","))) {
                        break;
                    }
                } else if (line.startsWith(">BYTECOUNT:")) {
                    // Strips the 11 characters of ">BYTECOUNT:", leaving "in,out".
                    handleByteCount(line.substring(11).split(","));
                } else if (line.startsWith(">FATAL:")) {
                    // A fatal report does not end the loop by itself; it ends when the channel
                    // closes.
                    callback.onError(ERROR_FATAL, line.substring(7));
                }
            }
        } catch (IOException | RuntimeException e) {
            // Errors after stopThread come from closing the sockets and are not reported.
            if (!stopped) {
                callback.onError(ERROR_FATAL, e.getMessage());
            }
        } finally {
            closeAll();
            setStatus(STATUS_DISCONNECTED);
        }
    }

    /**
     * @return false when openvpn is exiting
     */
    private boolean handleState(String[] fields) {
        String name = fields.length > 1 ? fields[1] : "";
        String localIp = fields.length > 3 ? fields[3] : "";
        if ("ASSIGN_IP".equals(name)) {
            establish(localIp);
        } else if ("CONNECTED".equals(name)) {
            // CONNECTED can arrive without an earlier ASSIGN_IP, so it establishes the tun itself;
            // connected is reported only when a tun exists.
            if (tun == null) {
                establish(localIp);
            }
            if (tun != null) {
                setStatus(STATUS_CONNECTED);
            }
        } else if ("RECONNECTING".equals(name)) {
            // Drops back to status 3; the tun stays open across the reconnect.
            setStatus(STATUS_CONNECTING);
        } else if ("EXITING".equals(name)) {
            // Makes run leave the loop, close everything and report disconnected.
            return false;
        }
        return true;
    }

    private void handleByteCount(String[] fields) {
        if (fields.length < 2) {
            return;
        }
        // A non-numeric field throws NumberFormatException, which ends run as a fatal error.
        long in = Long.parseLong(fields[0].trim());
        long out = Long.parseLong(fields[1].trim());
        TrafficMonitor.updateTraffic(in, out);
        Intent intent = new Intent(BroadcastActions.getTrafficBroadcastAction());
        // openvpn's first field is bytes in, sent as recv; the second is bytes out, sent as sent.
        intent.putExtra("sent", out);
        intent.putExtra("recv", in);
        service.sendBroadcast(intent);
    }

    private void establish(String localIp) {
        // The tun is built at most once per thread, never after stop and never without an address.
        if (tun != null || stopped || localIp.isEmpty()) {
            return;
        }
        try {
            builder.setSession(profileName);
            builder.addAddress(InetAddress.getByName(localIp), 24);
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
            // valid_mtu is used only when positive; -1 (unset) keeps the system default.
            int mtu = AppPrefs.getInt(service, "valid_mtu", -1);
            if (mtu > 0) {
                builder.setMtu(mtu);
            }
            tun = builder.establish();
            // VpnService.Builder.establish returns null when the app has not been prepared for
            // VPN, which ends the session.
            if (tun == null) {
                callback.onError(ERROR_FATAL, "VPN permission not granted");
                stopThread();
            }
        } catch (IOException | RuntimeException e) {
            callback.onError(ERROR_FATAL, "establish tun failed: " + e.getMessage());
            stopThread();
        }
    }

    /**
     * Asks openvpn to exit; the thread reports status 0 when the channel closes.
     */
    public void stopThread() {
        // Later calls do nothing, so SIGTERM is sent at most once from here.
        if (stopped) {
            return;
        }
        stopped = true;
        // Closing the listener makes a pending accept() throw, so run ends even if openvpn never
        // connected.
        FileUtils.closeQuietly(serverSocket);
        // The socket write runs on an executor thread, keeping network I/O off the caller's
        // thread.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    send("signal SIGTERM");
                } catch (IOException e) {
                    // If the channel is not connected or the write fails, sockets and tun are
                    // closed directly, which ends the read loop in run.
                    closeAll();
                }
            }
        });
    }

    /**
     * synchronized so commands from run and from the executor thread do not interleave on the
     * socket.
     */
    private synchronized void send(String command) throws IOException {
        if (socket == null) {
            throw new IOException("management channel not connected");
        }
        OutputStream out = socket.getOutputStream();
        out.write((command + "\n").getBytes("UTF-8"));
        out.flush();
    }

    private void closeAll() {
        FileUtils.closeQuietly(serverSocket);
        FileUtils.closeQuietly(socket);
        // Closing the tun descriptor takes down the VPN interface.
        FileUtils.closeQuietly(tun);
        tun = null;
    }

    /**
     * Callbacks fire only on real changes; a second RECONNECTING while at 3 reports nothing.
     */
    private void setStatus(int status) {
        if (this.status != status) {
            this.status = status;
            callback.onStatusChanged(status);
        }
    }

    private static String[] readManagement(File config) throws IOException {
        if (!config.exists()) {
            return null;
        }
        // Takes the first line whose first token is management and that also has host and port;
        // returns null when no line matches, as it does for a missing file.
        for (String line : FileUtils.readString(config.getAbsolutePath(), "UTF-8").split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 3 && "management".equals(parts[0])) {
                return new String[]{parts[1], parts[2]};
            }
        }
        return null;
    }
}
