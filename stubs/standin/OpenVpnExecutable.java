// Stand-in for the native openvpn executable (<dataDir>/lib/libvpn5.so client.conf): reads client.conf, connects to the
// management address it names, does the OpenVPN hard-reset exchange with its remote node (xormask-scrambled when
// the config says so) and reports states and byte counts over the management channel until it is stopped.
package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

public class OpenVpnExecutable {
    /**
     * A fixed tunnel address, whereas openvpn reports the address that the server pushes.
     */
    private static final String LOCAL_IP = "10.8.0.2";

    private String proto = "udp";
    private String remoteHost;
    private int remotePort;
    private String xorKey;
    private String managementHost;
    private int managementPort;

    private OutputStream management;
    private boolean stateOn;
    private volatile int bytecountInterval;
    private long bytesIn;
    private long bytesOut;
    private DatagramSocket udp;
    private Socket tcp;
    private final SecureRandom random = new SecureRandom();

    /** Writes the libvpn5.so script that runs this class with the current JVM and class path; answers the script. */
    public static File install(File libDir) throws IOException {
        libDir.mkdirs();
        File script = new File(libDir, "libvpn5.so");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        String text = "#!/bin/sh\nexec " + quote(java) + " -Xmx64m -XX:TieredStopAtLevel=1 -cp "
                + quote(System.getProperty("java.class.path")) + " standin.OpenVpnExecutable \"$@\"\n";
        try (OutputStream out = new FileOutputStream(script)) {
            out.write(text.getBytes("UTF-8"));
        }
        script.setExecutable(true, false);
        return script;
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    public static void main(String[] args) throws Exception {
        new OpenVpnExecutable().run(new File(args[0]));
    }

    private void run(File config) throws Exception {
        readConfig(config);
        Socket socket = connectManagement();
        management = socket.getOutputStream();
        Thread reader = new Thread(() -> readCommands(socket), "management");
        reader.setDaemon(true);
        reader.start();
        synchronized (this) {
            long deadline = System.currentTimeMillis() + 10000L;
            while (!stateOn && System.currentTimeMillis() < deadline) {
                wait(500L);
            }
        }
        state("CONNECTING", "", "");
        try {
            if ("udp".equals(proto)) {
                udp = new DatagramSocket();
                udp.connect(new InetSocketAddress(remoteHost, remotePort));
            } else {
                tcp = new Socket();
                tcp.connect(new InetSocketAddress(remoteHost, remotePort), 5000);
            }
            state("WAIT", "", "");
            boolean answered = false;
            for (int i = 0; i < 4 && !answered; i++) {
                answered = exchange(1000);
            }
            if (!answered) {
                throw new IOException("no answer to the hard reset");
            }
        } catch (IOException e) {
            send(">FATAL:" + remoteHost + ":" + remotePort + " (" + proto + "): " + e);
            System.exit(1);
        }
        state("AUTH", "", "");
        state("GET_CONFIG", "", "");
        state("ASSIGN_IP", "", LOCAL_IP);
        state("CONNECTED", "SUCCESS", LOCAL_IP);
        for (long second = 1; ; second++) {
            long start = System.currentTimeMillis();
            try {
                exchange(1000); // keepalive with the node
            } catch (IOException ignored) {
            }
            Thread.sleep(Math.max(0L, 1000L - (System.currentTimeMillis() - start)));
            int interval = bytecountInterval;
            if (interval > 0 && second % interval == 0) {
                // The counts hold only the hard-reset probes and their echoes, whereas openvpn
                // counts all the traffic through the tunnel.
                send(">BYTECOUNT:" + bytesIn + "," + bytesOut);
            }
        }
    }

    /**
     * Only the proto, remote, scramble xormask and management lines are read, and every other
     * directive is ignored. With several remote lines the last one wins, whereas openvpn tries
     * each remote in turn.
     */
    private void readConfig(File config) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(config), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("proto") && words.length > 1) {
                    proto = words[1].startsWith("tcp") ? "tcp" : "udp";
                } else if (words[0].equals("remote") && words.length > 2) {
                    remoteHost = words[1];
                    remotePort = Integer.parseInt(words[2]);
                } else if (words[0].equals("scramble") && words.length > 2 && words[1].equals("xormask")) {
                    xorKey = words[2];
                } else if (words[0].equals("management") && words.length > 2) {
                    managementHost = words[1];
                    managementPort = Integer.parseInt(words[2]);
                }
            }
        }
    }

    private Socket connectManagement() throws Exception {
        long deadline = System.currentTimeMillis() + 10000L;
        while (true) {
            try {
                return new Socket(managementHost, managementPort);
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200L);
            }
        }
    }

    /** state on, bytecount N, signal SIGTERM; the channel closing ends the process too. */
    private void readCommands(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            // Only state on, bytecount and signal SIGTERM are acted on, and no line answers them,
            // whereas openvpn replies to each management command with a SUCCESS: or ERROR: line.
            while ((line = in.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                if (line.trim().equals("state on")) {
                    synchronized (this) {
                        stateOn = true;
                        notifyAll();
                    }
                } else if (words[0].equals("bytecount") && words.length > 1) {
                    bytecountInterval = Integer.parseInt(words[1]);
                } else if (line.trim().equals("signal SIGTERM")) {
                    state("EXITING", "SIGTERM", "");
                    break;
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        System.exit(0);
    }

    private synchronized void state(String name, String detail, String localIp) {
        if (stateOn) {
            send(">STATE:" + System.currentTimeMillis() / 1000 + "," + name + "," + detail + "," + localIp + ","
                    + ("CONNECTED".equals(name) ? remoteHost : ""));
        }
    }

    private synchronized void send(String line) {
        try {
            management.write((line + "\n").getBytes("UTF-8"));
            management.flush();
        } catch (IOException e) {
            System.exit(0);
        }
    }

    /** Sends the hard reset PingTester sends (opcode 7, session id, 5 zero bytes) and waits for the node's echo. */
    private boolean exchange(int timeout) throws IOException {
        byte[] session = new byte[8];
        random.nextBytes(session);
        byte[] probe = new byte[14];
        probe[0] = (byte) (VpnNode.P_CONTROL_HARD_RESET_CLIENT_V2 << 3);
        System.arraycopy(session, 0, probe, 1, 8);
        probe = VpnNode.xor(probe, xorKey);
        long deadline = System.currentTimeMillis() + timeout;
        if (udp != null) {
            udp.send(new DatagramPacket(probe, probe.length));
            bytesOut += probe.length;
            byte[] buffer = new byte[2048];
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.setSoTimeout((int) Math.max(1L, deadline - System.currentTimeMillis()));
                try {
                    udp.receive(packet);
                } catch (SocketTimeoutException e) {
                    return false;
                }
                bytesIn += packet.getLength();
                if (isEcho(Arrays.copyOf(buffer, packet.getLength()), session)) {
                    return true;
                }
            }
            return false;
        }
        DataOutputStream out = new DataOutputStream(tcp.getOutputStream());
        out.writeShort(probe.length);
        out.write(probe);
        out.flush();
        bytesOut += probe.length + 2;
        tcp.setSoTimeout(timeout);
        DataInputStream in = new DataInputStream(tcp.getInputStream());
        byte[] reply = new byte[in.readUnsignedShort()];
        in.readFully(reply);
        bytesIn += reply.length + 2;
        return isEcho(reply, session);
    }

    private boolean isEcho(byte[] packet, byte[] session) {
        byte[] reply = VpnNode.xor(packet, xorKey);
        int op = (reply[0] & 0xff) >> 3;
        return (op == VpnNode.P_CONTROL_HARD_RESET_SERVER_V2 || op == 5) && reply.length >= 22
                && ByteBuffer.wrap(reply, 14, 8).equals(ByteBuffer.wrap(session));
    }
}
