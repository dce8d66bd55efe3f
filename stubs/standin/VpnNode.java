// Stand-in for the VPN nodes of the server list: on each host/port of the servers data file, UDP and TCP listeners
// answering the OpenVPN hard-reset (the probe PingTester sends, XOR-scrambled on ports with an obscure-key),
// and plain HTTP /test.conf on port 80 of each host for VpnManager's MTU check.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VpnNode implements Closeable {
    static final int P_CONTROL_HARD_RESET_CLIENT_V2 = 7;
    static final int P_CONTROL_HARD_RESET_SERVER_V2 = 8;

    private static final SecureRandom random = new SecureRandom();

    private final List<Closeable> sockets = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(StandIns.DAEMON);

    /** Listens on every host and port that the servers data file names (its sections, servers and vip_servers). */
    public VpnNode(File dataFile) throws IOException {
        Map<String, String> ports = new LinkedHashMap<>();
        List<String> hosts = new ArrayList<>();
        JsonObject data = ApiServer.readJson(dataFile).getAsJsonObject();
        for (Map.Entry<String, JsonElement> section : data.entrySet()) {
            JsonObject sectionJson = section.getValue().getAsJsonObject();
            for (String list : new String[]{"servers", "vip_servers"}) {
                JsonArray servers = sectionJson.has(list) ? sectionJson.getAsJsonArray(list) : new JsonArray();
                for (JsonElement server : servers) {
                    JsonObject serverJson = server.getAsJsonObject();
                    String host = serverJson.get("host").getAsString();
                    JsonObject config = serverJson.has("config") ? serverJson.getAsJsonObject("config")
                            : sectionJson.getAsJsonObject("config");
                    addPorts(ports, host, config.getAsJsonObject("ports"), null);
                    JsonObject prior = config.getAsJsonObject("prior_ports");
                    if (prior != null) {
                        addPorts(ports, host, prior, prior.has("obscure-key") ? prior.get("obscure-key").getAsString() : null);
                    }
                    if (!hosts.contains(host)) {
                        hosts.add(host);
                    }
                }
            }
        }
        try {
            for (Map.Entry<String, String> port : ports.entrySet()) {
                String[] parts = port.getKey().split(" ");
                InetSocketAddress address = new InetSocketAddress(parts[1], Integer.parseInt(parts[2]));
                if ("udp".equals(parts[0])) {
                    listenUdp(address, port.getValue());
                } else {
                    listenTcp(address, port.getValue());
                }
            }
            for (String host : hosts) {
                serveTestConf(host);
            }
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    private static void addPorts(Map<String, String> ports, String host, JsonObject portJson, String key) {
        if (portJson == null) {
            return;
        }
        for (String protocol : new String[]{"udp", "tcp"}) {
            if (portJson.has(protocol)) {
                for (JsonElement port : portJson.getAsJsonArray(protocol)) {
                    ports.put(protocol + " " + host + " " + port.getAsInt(), key);
                }
            }
        }
    }

    private void listenUdp(final InetSocketAddress address, final String key) throws IOException {
        final DatagramSocket socket = StandIns.bind(() -> new DatagramSocket(address));
        sockets.add(socket);
        executor.execute(() -> {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()), key);
                    if (reply != null) {
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed, or one bad datagram
                }
            }
        });
    }

    private void listenTcp(final InetSocketAddress address, final String key) throws IOException {
        final ServerSocket server = StandIns.bind(() -> new ServerSocket(address.getPort(), 16, address.getAddress()));
        sockets.add(server);
        executor.execute(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket client = server.accept();
                    executor.execute(() -> serveTcp(client, key));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    /** OpenVPN over TCP: each packet carries a 2-byte big-endian length ahead of it (the length is not scrambled). */
    private void serveTcp(Socket client, String key) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            // length and packet in one segment, as a node's OpenVPN sends them
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
            while (true) {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                byte[] reply = answer(packet, key);
                if (reply != null) {
                    out.writeShort(reply.length);
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // client gone
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Answers a P_CONTROL_HARD_RESET_CLIENT_V2 (opcode, session id, ...) with a P_CONTROL_HARD_RESET_SERVER_V2:
     * opcode, own session id, ack array of one packet id (0), the client's session id, own packet id (0).
     * Anything else (or a packet scrambled with another key) is dropped.
     */
    static byte[] answer(byte[] packet, String key) {
        try {
            Thread.sleep(2);    // a node is never within a millisecond: PingTester counts a 0 ms round trip as lost
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] request = xor(packet, key);
        // Any well-formed reset gets an answer, with no tls-auth or tls-crypt HMAC checked, which
        // an OpenVPN server configured with one would demand.
        if (request.length < 9 || (request[0] & 0xff) >> 3 != P_CONTROL_HARD_RESET_CLIENT_V2) {
            return null;
        }
        byte[] reply = new byte[26];
        reply[0] = (byte) ((P_CONTROL_HARD_RESET_SERVER_V2 << 3) | (request[0] & 0x07));
        byte[] session = new byte[8];
        random.nextBytes(session);
        System.arraycopy(session, 0, reply, 1, 8);
        // This always acks packet id 0, whatever id the client sent; an OpenVPN server acks the id
        // it received. The probes sent here carry 0.
        reply[9] = 1;
        System.arraycopy(request, 1, reply, 14, 8);
        return xor(reply, key);
    }

    /** The xormask scramble: each byte XOR the key's character at the same position (key repeated). */
    static byte[] xor(byte[] data, String key) {
        byte[] result = data.clone();
        if (key != null && key.length() > 0) {
            for (int i = 0; i < result.length; i++) {
                result[i] ^= (byte) (key.charAt(i % key.length()) & 0xff);
            }
        }
        return result;
    }

    /** /test.conf on port 80 of the node host; skipped where port 80 can't be had (the MTU check then fails). */
    private void serveTestConf(String host) throws IOException {
        HttpServer server;
        try {
            server = StandIns.bind(() -> HttpServer.create(new InetSocketAddress(host, 80), 16));
        } catch (BindException e) {
            System.err.println("VpnNode: no /test.conf on " + host + ":80: " + e.getMessage());
            return;
        }
        server.createContext("/test.conf", (HttpExchange exchange) -> {
            StringBuilder body = new StringBuilder("# MTU test file of node " + host + "\n");
            while (body.length() < 4096) {
                body.append("# ").append(Long.toHexString(random.nextLong())).append('\n');
            }
            byte[] bytes = body.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.setExecutor(executor);
        server.start();
        sockets.add(() -> server.stop(0));
    }

    @Override
    public void close() {
        for (Closeable socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
        executor.shutdownNow();
    }
}
