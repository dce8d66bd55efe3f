/*
 * Measures packet loss and round-trip time to each UDP and TCP port of a set of servers. It sends
 * small probes that carry random nonces and matches the nonces echoed back in replies. setServers
 * must be called first to build one PingTarget per port; start then blocks while runLoop opens
 * non-blocking channels on one Selector and polls them all. Polling lasts about five seconds, or
 * less once every target has a reply for each of its nonces. Completed targets report their
 * success percentage and average RTT to their Port as they finish; finish then sorts each server's
 * ports, sets the server's delay and reports the remaining targets.
 */
package co.mellevel.lib.net;

import android.util.Log;

import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.openvpn.OpenVpnService;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 端口测试器。
 */
public class PingTester {
    /**
     * Upper-case digits indexed by a nibble value, used by toHex.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static final String TAG = "PING";
    /**
     * Gates every Log call and logStats; with false nothing is logged.
     */
    private static boolean debug = false;

    /**
     * Shared by every PingTarget to draw its nonces.
     */
    static Random random = new Random(System.currentTimeMillis());


    /**
     * Set by setServers and walked again in finish, so finish needs it non-null.
     */
    private List<ServerInfo> servers;
    /**
     * Entries are only ever appended, so calling setServers again adds to the earlier targets.
     */
    private List<PingTarget> udpTargets = new ArrayList<PingTarget>();
    private List<PingTarget> tcpTargets = new ArrayList<PingTarget>();

    /**
     * Number of channels that openChannels registered.
     */
    private int activeCount = 0;
    /**
     * Number of targets whose channel failed to open in the last openChannels run; reset at its
     * start.
     */
    private int failCount = 0;

    /**
     * 设置需要测试的服务器列表。
     *
     * @param servers 服务器列表
     */
    public void setServers(List<ServerInfo> servers) {
        this.servers = servers;
        for (ServerInfo s : this.servers) {
            if (s.getServers() != null) {
                addTargets(s, s.getServers());
            }
        }
    }

    private void addTargets(ServerInfo server, List<Port> ports) {
        for (Port p : ports) {
            // Every port, including one whose protocol matches neither string and so gets no
            // target, first gets zero success and zero RTT, the same values reportResult passes
            // for a port with no replies.
            p.updateLoad(0, 0L);
            if ("udp".equals(p.protocol)) {
                addUdpTarget(server, p);
            } else if ("tcp".equals(p.protocol)) {
                addTcpTarget(server, p);
            }
        }
    }

    public void start() {
        // Blocks the caller for the whole test: up to about five seconds plus one select wait of
        // at most a second.
        runLoop();
    }

    /**
     * 报告一个端口的测试结果。
     *
     * @param target 端口
     */
    private void reportResult(PingTarget target) {
        if (target == null || target.endpoint == null) {
            return;
        }
        // Pushes the integer success percentage and mean RTT; for example, 3 of 5 replies at 40,
        // 50 and 60 ms give 60 and 50.
        target.endpoint.updateLoad(target.getSuccessPercent(), target.getAverageRtt());
    }

    /**
     * 结束测试：排序各服务器的端口，并报告尚未报告的端口结果。
     */
    private void finish() {
        // Sorting runs before the unfinished targets below are reported, so it sees only results
        // already pushed by allDone for completed targets.
        for (ServerInfo s : servers) {
            sortEndpoints(s);
        }
        for (PingTarget target : udpTargets) {
            if (debug) {
                target.logStats("UDP");
            }
            // Targets marked done were reported by allDone; this reports each remaining one once
            // with its partial counts, for example 2 of 5 replies gives 40.
            if (!target.done) {
                reportResult(target);
            }
        }
        for (PingTarget target : tcpTargets) {
            if (debug) {
                target.logStats("TCP");
            }
            if (!target.done) {
                reportResult(target);
            }
        }
    }

    private void sortEndpoints(ServerInfo server) {
        // refreshPorts runs before the emptiness check. A server with no ports gets delay -1;
        // otherwise its ports are sorted by Port's natural order and the delay of the first one,
        // narrowed to int, is copied to the server.
        server.refreshPorts();
        if (server.getServers() == null || server.getServers().size() == 0) {
            server.delay = -1;
            return;
        }
        Collections.sort(server.getServers());
        server.delay = (int) server.getServers().get(0).delay;
    }

    private void addUdpTarget(ServerInfo server, Port port) {
        // UDP targets get five nonces and TCP targets two, which sets how many probes each sends
        // and the step of its success percentage (20 or 50 points).
        udpTargets.add(new PingTarget(server, port, 5));
    }

    private void addTcpTarget(ServerInfo server, Port port) {
        tcpTargets.add(new PingTarget(server, port, 2));
    }

    /**
     * 判断所有主机是否已经完成测试。
     *
     * @return 是否完成
     */
    private boolean allDone() {
        // Besides answering, this marks each newly complete target done and reports it right away,
        // so a target is reported by at most one of here or finish.
        boolean done = true;
        for (PingTarget t : udpTargets) {
            if (!t.done) {
                if (t.isComplete()) {
                    t.done = true;
                    reportResult(t);
                } else {
                    done = false;
                }
            }
        }
        for (PingTarget t : tcpTargets) {
            if (!t.done) {
                if (t.isComplete()) {
                    t.done = true;
                    reportResult(t);
                } else {
                    done = false;
                }
            }
        }
        return done;
    }

    /**
     * 初始化所有测试端口。将测试通道注册到多路转接器中。
     *
     * @param channels 与通道对应的测试对象表
     * @param selector 多路转接器
     */
    private void openChannels(Map<Channel, PingTarget> channels, Selector selector) {
        // Targets whose channel fails stay in the lists without a channel, so they never complete.
        failCount = 0;
        for (PingTarget t : udpTargets) {
            // The constructor resolves the host name here, before runLoop starts its five-second
            // timer; a name that does not resolve makes connect throw and counts as a failure.
            InetSocketAddress addr = new InetSocketAddress(t.server.name, t.endpoint.port);
            DatagramChannel ch = null;
            boolean failure = false;
            try {
                //UDP通信无须建立连接。
                ch = DatagramChannel.open();
                ch.configureBlocking(false);
                OpenVpnService.protectSocket(ch.socket());
                // bind(null) picks an ephemeral local port; connecting then fixes the peer, so
                // plain read and write work and datagrams from other addresses are not received.
                ch.socket().bind(null);
                ch.connect(addr);
                // Only OP_READ is registered for both kinds, so select acts as a bounded wait and
                // runLoop still polls every channel on each pass.
                ch.register(selector, SelectionKey.OP_READ);
                channels.put(ch, t);
                // UDP sends its first probe right away; TCP must wait until processTcp has
                // finished the connect.
                t.sendProbe(ch, t.findFreshNonce());
                failure = false;
            } catch (Throwable ex) {
                if (debug) {
                    Log.w(TAG, "UDP exception on " + addr + ":" + ex.getMessage());
                }
                failure = true;
                closeQuietly(ch);
            }
            if (failure) {
                failCount++;
            }
        }
        for (PingTarget t : tcpTargets) {
            InetSocketAddress addr = new InetSocketAddress(t.server.name, t.endpoint.port);
            SocketChannel ch = null;
            boolean failure = false;
            try {
                //TCP通信需要建立连接
                ch = SocketChannel.open();
                ch.configureBlocking(false);
                OpenVpnService.protectSocket(ch.socket());
                // A non-blocking connect normally returns with the connection pending; processTcp
                // completes it with finishConnect.
                ch.connect(addr);
                ch.register(selector, SelectionKey.OP_READ);
                channels.put(ch, t);
                failure = false;
            } catch (Throwable ex) {
                if (debug) {
                    Log.w(TAG, "TCP exception on " + addr + ":" + ex.getMessage());
                }
                failure = true;
                closeQuietly(ch);
            }
            if (failure) {
                failCount++;
            }
        }
        activeCount = channels.size();
    }

    /**
     * 尝试处理来自UDP连接上的数据接收与发送。
     *
     * @param client 数据报通道
     * @param target 当前要测试的端口对象
     */
    private void processUdp(DatagramChannel client, PingTarget target) {
        try {
            long lastSend = target.getLastSendTime();
            long now = System.currentTimeMillis();
            // A new probe goes out only when 300 ms have passed since the last send, and passes
            // come at most a second apart, so five probes take at least 1.2 s. Once all are sent,
            // findFreshNonce returns 0 and sendProbe does nothing.
            if (now - lastSend >= 300L) {
                target.sendProbe(client, target.findFreshNonce());
            }
            long readed = 0L;
            // Each non-blocking read returns one datagram, or 0 when none is queued, which ends
            // the loop; a datagram larger than 2048 bytes is truncated.
            ByteBuffer bb = ByteBuffer.allocate(2048);
            while (true) {
                readed = client.read(bb);
                if (readed <= 0L) {
                    break;
                }
                bb.flip();
                // Skip 0 because datagrams have no length prefix; nonces not among this target's,
                // or 0 from a malformed reply, are ignored by recordReply.
                long nonce = parseNonce(decryptPayload(bb, target.endpoint.key, 0));
                bb.clear();
                if (debug) {
                    Log.v(TAG,
                            "Received:" + toHex(toBytes(nonce), 8)
                                    + " (" + target.endpoint.protocol + ":" + target.endpoint.port + ")");
                }
                target.recordReply(nonce, System.currentTimeMillis());
            }
        } catch (Throwable ex) {
            if (debug) {
                Log.v(TAG, "processUdp exception:" + ex.getMessage());
            }
        }
    }

    /**
     * 尝试处理来自TCP连接上的数据接收与发送。
     *
     * @param client 流通道
     * @param target 当前要测试的端口对象
     */
    private boolean processTcp(SocketChannel client, PingTarget target) {
        boolean success = true;
        try {
            // finishConnect is tried on each pass while pending, and probes start only on a later
            // pass once connected.
            if (!client.isConnected()) {
                if (client.isConnectionPending() && client.finishConnect()) {
                    if (debug) {
                        Log.v(TAG,
                                "Connected, local:" + client.socket().getLocalSocketAddress()
                                        + ", remote:" + client.socket().getRemoteSocketAddress()
                        );
                    }
                }
            } else {
                // TCP keeps at most one probe outstanding: findUnsentNonce returns 0 while a sent
                // nonce lacks a reply, so this branch reads instead, and the second of two nonces
                // goes out only after the first reply.
                long nonce = target.findUnsentNonce();
                if (nonce != 0L) {
                    target.sendProbe(client, nonce);
                } else {
                    int readed = 0;
                    ByteBuffer bb = ByteBuffer.allocate(2048);
                    while (true) {
                        // Each read is treated as one whole reply; read returns 0 when nothing is
                        // pending and -1 at end of stream, and both stop the loop.
                        readed = client.read(bb);
                        if (readed > 0) {
                            bb.flip();
                            if (debug) {
                                Log.v(TAG, "readed:" + readed + " bytes\n" + toHex(bb.array(), bb.limit()));
                            }
                            // Skip 2 leaves the two-byte length prefix out of the XOR and of the
                            // parsed bytes.
                            nonce = parseNonce(decryptPayload(bb, target.endpoint.key, 2));
                            bb.clear();
                            if (debug) {
                                Log.v(TAG,
                                        "Received:" + toHex(toBytes(nonce), 8)
                                                + " (" + target.endpoint.protocol + ":" + target.endpoint.port + ")"
                                );
                            }
                            target.recordReply(nonce, System.currentTimeMillis());
                        } else {
                            break;
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            if (debug) {
                Log.e(TAG, client.socket().getRemoteSocketAddress() + ":" + ex.getMessage());
            }
            // Any exception closes the channel and returns false, so runLoop cancels its key.
            closeQuietly(client);
            return false;
        }
        return success;
    }

    private void runLoop() {
        Selector selector = null;
        Map<Channel, PingTarget> channels = new HashMap<>();
        try {
            selector = Selector.open();
            openChannels(channels, selector);
            // The five-second limit starts only after all channels are opened and the first UDP
            // probes sent.
            long timeout = System.currentTimeMillis() + 5000L;
            while (true) {
                if (System.currentTimeMillis() >= timeout) {
                    break;
                }
                // The select result and the selected keys are discarded because every channel is
                // processed on each pass anyway; clearing keeps the set from growing.
                selector.select(1000L);
                selector.selectedKeys().clear();

                for (Map.Entry<Channel, PingTarget> entry : channels.entrySet()) {
                    if (entry.getKey() instanceof DatagramChannel) {
                        processUdp((DatagramChannel) entry.getKey(), entry.getValue());
                    } else if (entry.getKey() instanceof SocketChannel) {
                        if (!processTcp((SocketChannel) entry.getKey(), entry.getValue())) {
                            ((SocketChannel) entry.getKey()).keyFor(selector).cancel();
                        }
                    }
                }

                // Checked after each pass, so the loop can end before the timeout once every
                // target has all its replies.
                if (allDone()) {
                    break;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            // Runs even after an exception, so channels are closed and finish reports results
            // whatever happened.
            closeSelector(selector);
            for (Map.Entry<Channel, PingTarget> entry : channels.entrySet()) {
                closeQuietly(entry.getKey());
            }
            finish();
        }
    }

    /**
     * Holds the probe state of one port: a fixed set of random nonces, each with its send and
     * receive time, and whether its result has been reported.
     */
    private class PingTarget {
        private ServerInfo server;
        private Port endpoint;

        /**
         * Keys are the nonces; none are added after construction, so the find methods visit them
         * in the same order each time.
         */
        private Map<Long, PingSample> samples = new HashMap<>();
        private boolean done;
        private long lastSendTime;

        public PingTarget(ServerInfo server, Port endpoint, int count) {
            this.server = server;
            this.endpoint = endpoint;
            // Loops until count distinct nonzero nonces exist: a duplicate draw only overwrites a
            // key, and 0 is excluded because the find methods and parseNonce use 0 for none.
            while (samples.size() < count) {
                long nonce = random.nextLong();
                if (nonce != 0) {
                    samples.put(nonce, new PingSample());
                }
            }
        }

        public void sendProbe(SelectableChannel channel, long nonce) throws IOException {
            if (nonce == 0L) {
                return;
            }
            ByteBuffer out = buildPacket(nonce);
            // The 14-byte packet is XORed from its first byte when the port has a key; otherwise
            // it goes out plain.
            if (endpoint.key != null) {
                xorWithKey(out, endpoint.key, 0);
            }
            // sentTime is stamped before the write, so a write that throws still leaves the nonce
            // marked as sent.
            samples.get(nonce).sentTime = System.currentTimeMillis();
            if (debug) {
                Log.v(TAG,
                        "Sending:" + toHex(toBytes(nonce), 8)
                                + " (" + endpoint.protocol + ":" + endpoint.port + ")"
                );
            }
            if (channel instanceof DatagramChannel) {
                ((DatagramChannel) channel).write(out);
            } else if (channel instanceof SocketChannel) {
                // TCP frames each packet with a two-byte length prefix that is not XORed; for the
                // 14-byte packet the computed bytes are 0 and 14.
                ByteBuffer len = ByteBuffer.allocate(2);
                len.array()[0] = (byte) ((out.capacity() << 8) & 0xff);
                len.array()[1] = (byte) (out.capacity() & 0xff);
                ((SocketChannel) channel).write(len);
                ((SocketChannel) channel).write(out);
            }
            // Read by processUdp to space UDP probes 300 ms apart.
            lastSendTime = System.currentTimeMillis();
        }

        public void recordReply(long nonce, long receiveTime) {
            PingSample sample = samples.get(nonce);
            // Only the first reply for a nonce counts; duplicates and unknown nonces are ignored.
            if (sample != null && sample.receivedTime == 0) {
                sample.receivedTime = receiveTime;
            }
        }

        public long getLastSendTime() {
            return lastSendTime;
        }

        public long findUnsentNonce() {
            // Returns the first nonce, in map order, that has no reply yet, but returns 0 if that
            // one was already sent.
            long nonce = 0L;
            for (Map.Entry<Long, PingSample> entry : samples.entrySet()) {
                if (entry.getValue().receivedTime <= 0L) {
                    if (entry.getValue().sentTime > 0L) {
                        break;
                    }
                    nonce = entry.getKey();
                    break;
                }
            }
            return nonce;
        }

        /**
         * Unlike findUnsentNonce, this skips sent nonces still waiting for a reply, so UDP can
         * have several probes in flight.
         */
        public long findFreshNonce() {
            long nonce = 0L;
            for (Map.Entry<Long, PingSample> entry : samples.entrySet()) {
                if (entry.getValue().receivedTime <= 0L && entry.getValue().sentTime <= 0L) {
                    nonce = entry.getKey();
                    break;
                }
            }
            return nonce;
        }

        public boolean isComplete() {
            // Complete only when every nonce has a reply; one lost probe keeps the target
            // incomplete until the timeout.
            boolean complete = true;
            for (PingSample ps : samples.values()) {
                if (ps.receivedTime == 0) {
                    complete = false;
                    break;
                }
            }
            return complete;
        }

        public int getSuccessPercent() {
            if (samples.size() == 0) {
                return 0;
            }

            int receivedCount = 0;
            for (PingSample ps : samples.values()) {
                if (ps.receivedTime <= 0L) {
                } else {
                    receivedCount++;
                }
            }

            // Integer division rounds down: 1 reply of 2 gives 50, and 4 of 5 gives 80.
            return (receivedCount * 100 / samples.size());
        }


        public long getAverageRtt() {
            List<Long> rtts = new ArrayList<>();
            long sum = 0;
            for (PingSample ps : samples.values()) {
                // Only positive differences count; an unanswered sample has receivedTime 0, so its
                // difference is negative. Replies at 40 and 61 ms average to 50 by integer
                // division.
                long ms = ps.receivedTime - ps.sentTime;
                if (ms > 0) {
                    rtts.add(ms);
                    sum += ms;
                }
            }
            if (rtts.size() == 0) {
                return 0L;
            }

            return (sum / rtts.size());
        }

        public void logStats(String protocol) {
            if (debug) {
                Log.v(TAG, protocol + " Port " + endpoint);
                for (PingSample ps : samples.values()) {
                    Log.v(TAG, "  " + ps.getRtt() + "ms");
                }
                // Loss is 100 minus the rounded-down success percentage.
                Log.v(TAG, "  lost: " + (100 - getSuccessPercent()) + "%" + ", ping:" + getAverageRtt() + "ms");
            }
        }
    }

    /**
     * Times are milliseconds from System.currentTimeMillis; 0 means not yet sent or not yet
     * received.
     */
    private class PingSample {
        public long sentTime = 0L;
        public long receivedTime = 0L;

        public long getRtt() {
            long rtt = receivedTime - sentTime;
            // -1 marks a sample with no usable reply.
            return rtt <= 0 ? -1 : rtt;
        }

    }

    /**
     * Builds 14 bytes: the first byte, the big-endian nonce in bytes 1 to 8, then five zero bytes;
     * position is 0 and limit 14, so the buffer can be written directly.
     */
    private static ByteBuffer buildPacket(long nonce) {
        byte c = 0x38;
        byte[] nonceBuffer = toBytes(nonce);
        byte[] unused = new byte[]{0, 0, 0, 0, 0};
        ByteBuffer bb = ByteBuffer.allocate(nonceBuffer.length + 1 + unused.length);
        byte[] out = bb.array();

        out[0] = c;
        System.arraycopy(nonceBuffer, 0, out, 1, nonceBuffer.length);
        System.arraycopy(unused, 0, out, 1 + nonceBuffer.length, unused.length);

        return bb;
    }

    private static long parseNonce(byte[] decrypted) {
        long nonce = 0L;
        if (decrypted == null || decrypted.length == 0) {
            return 0L;
        }

        // Takes the first byte shifted right by three with sign extension; the 0x38 that
        // buildPacket writes gives 7, and only replies giving 8 or 5 are read.
        int op = decrypted[0] >> 3;
        if (op == 8 || op == 5) {
            // The nonce is read big-endian from bytes 14 to 21; a shorter reply yields 0, which
            // matches no stored nonce.
            if (decrypted.length >= 22) {
                nonce = fromBytes(Arrays.copyOfRange(decrypted, 14, 22));
            }
        }
        return nonce;
    }

    private static byte[] decryptPayload(ByteBuffer bb, String key, int skip) {
        // Decodes in place in bb's backing array, so the caller's buffer changes; bytes before
        // skip are neither XORed nor returned.
        byte[] decrypted = bb.array();
        int pos = skip;
        int end = bb.limit();
        if (key != null) {
            xorWithKey(bb, key, skip);
            //跳过头部的零字节
            while (pos < end) {
                if (decrypted[pos] == 0) {
                    pos++;
                } else {
                    break;
                }
            }
        }
        return Arrays.copyOfRange(decrypted, pos, end);
    }

    private static void closeQuietly(Closeable ch) {
        if (ch != null) {
            // Close errors are printed, not thrown, so cleanup goes on to the next channel.
            try {
                ch.close();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void closeSelector(Selector selector) {
        if (selector != null) {
            try {
                selector.close();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    private static byte[] toBytes(long nonce) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // The absolute putLong writes big-endian and leaves position at 0; the array holds the 8
        // bytes.
        buffer.putLong(0, nonce);
        return buffer.array();
    }

    private static long fromBytes(byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // With fewer than 8 bytes, getLong after flip throws BufferUnderflowException; parseNonce
        // always passes exactly 8.
        buffer.put(data, 0, data.length);
        buffer.flip();//need flip
        return buffer.getLong();
    }

    private static String toHex(byte[] buffer, int length) {
        // Three characters per byte, two hex digits and a space: bytes 0x0A and 0xFF give "0A FF
        // ".
        char[] chars = new char[3 * length];
        int i, k;
        for (i = 0; i < length; i++) {
            k = buffer[i] & 0xFF;
            chars[3 * i] = HEX_DIGITS[(k >>> 4) & 0xF];
            chars[3 * i + 1] = HEX_DIGITS[k & 0xF];
            chars[3 * i + 2] = ' ';
        }
        return new String(chars);
    }

    private static void xorWithKey(ByteBuffer buffer, String key, int from) {
        int keylen = key.length();
        byte[] b = buffer.array();
        // Key characters are cut to their low byte and restart at from: key "ab" with from 2 XORs
        // index 2 with 'a', 3 with 'b' and 4 with 'a'. XOR is its own inverse, so the same call
        // both encodes and decodes.
        for (int i = from; i < buffer.limit(); i++) {
            byte data = b[i];
            data ^= (byte) (key.charAt((i - from) % keylen) & 0xFF);
            b[i] = data;
        }
    }
}
