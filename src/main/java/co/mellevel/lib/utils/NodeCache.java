/*
 * Holds process-wide, mutable server and node state in public static fields that other code reads
 * and writes directly, with no locking apart from the copy-on-write list. The three query methods
 * derive status from currentSession and availableServerModels, and they return false when those
 * are null.
 */
package co.mellevel.lib.utils;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.ConnectionStatus;
import co.mellevel.lib.model.ServerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class NodeCache {

    /**
     * cached servers
     */
    public static List<ServerInfo> serverModels = new ArrayList<>();
    public static CopyOnWriteArrayList<ServerInfo> concurrentServerModels = new CopyOnWriteArrayList<>();
    public static ConnectionStatus currentSession;
    public static List<ServerInfo> availableServerModels = new ArrayList<>();

    public static ServerInfo currentServer;

    public static Set<String> uniqueKeys = new HashSet<>();

    public static List<VpnNode> vpnNodes = new ArrayList<>();
    public static List<VpnNode> selectedNodes = new ArrayList<>();

    public static Map<String, List<VpnNode>> nodesByCountry = new HashMap<>();
    public static Map<String, List<VpnNode>> nodesByRegion = new HashMap<>();
    public static HashSet<String> nodeIdSet = new HashSet<>();

    public static boolean responseIntercepted = false;

    public static boolean isSessionActive() {
        return currentSession != null && currentSession.isConnectable();
    }

    public static boolean hasAvailableServers() {
        // True only for a non-null list holding at least one server; an empty list counts as none.
        return availableServerModels != null && availableServerModels.size() > 0;
    }

    /**
     * A record counts as present only when a session exists and its userId is non-zero, so a
     * session with userId 0 reports false.
     */
    public static boolean hasPingRecord() {
        return currentSession != null && currentSession.userId != 0;
    }
}
