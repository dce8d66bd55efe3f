package co.mellevel.lib.utils;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.helper.AppTypeInfo;
import co.mellevel.lib.helper.AppTypeNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Rotates over primary and backup API hosts. An index of -1 means no host is chosen yet: the next
 * select picks one at random, and the switch methods step through in order.
 */
public class ServerHostManager {
    private static List<String> serverHosts = new ArrayList<>();
    private static List<String> backupHosts = new ArrayList<>();
    private static int serverIndex = -1;
    private static int backupIndex = -1;
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * SERVER_LIST uses the bare host. INVITEE_BONUS and INVITER_BONUS append fixed paths. The
     * other types take their paths from AppTypeInfo.
     */
    private static String buildUrl(String host, ApiPath pathType) {
        AppTypeInfo appTypeInfo = null;
        try {
            appTypeInfo = AppTypeHelper.getInfo();
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }
        assert appTypeInfo != null;
        switch (pathType) {
            case ACTIVATE:
                host += appTypeInfo.getActivatePath();
                break;
            case SERVER_LIST:
                host += "";
                break;
            case REMAIN:
                host += appTypeInfo.getRemainsPath();
                break;
            case CONN_RECORD:
                host += appTypeInfo.getConnReportPath();
                break;
            case SERVER_PING:
                host += appTypeInfo.getPingReportPath();
                break;
            case INVITEE_BONUS:
                host += "/service/invitee_bonus/";
                break;
            case INVITER_BONUS:
                host += "/service/inviter_bonus/";
                break;
            case SERVERS_LIST_OPT:
                host += appTypeInfo.getServerListPath();
                break;
            default:
                break;
        }
        return host;
    }

    /**
     * 获得VPN接口地址
     *
     * @param path
     */
    public synchronized static String getUrl(ApiPath path) {
        String host = selectServerHost();
        return buildUrl(host, path);

    }

    public synchronized static String getBackupUrl(ApiPath path) {
        String host = selectBackupHost();
        return buildUrl(host, path);
    }

    /**
     * Each add inserts at index 0, so with two distinct hosts the list ends up as vpn_sdk_api2
     * then vpn_sdk_api. Empty or missing metadata values are skipped.
     */
    public static synchronized void init(Context context) {
        String apiHost1 = VpnUtils.getMetaDataString(context, "vpn_sdk_api", "");
        addServerHost(apiHost1);
        String apiHost2 = VpnUtils.getMetaDataString(context, "vpn_sdk_api2", null);
        addServerHost(apiHost2);
        String vipHost = VpnUtils.getMetaDataString(context, "vpn_sdk_vip", null);
        addBackupHost(vipHost);
    }

    public static synchronized String getCurrentServerHost() {
        // With no hosts this returns "". Otherwise it picks at random using a fresh clock-seeded
        // Random rather than the shared one.
        if (serverIndex == -1 || serverHosts.size() == 0) {
            if (serverHosts.size() == 0) {
                return "";
            }
            Random random = new Random(System.currentTimeMillis());
            serverIndex = Math.abs(random.nextInt()) % serverHosts.size();
        }
        return serverHosts.get(serverIndex);
    }

    /**
     * A null or empty list is ignored and the current hosts stay. Otherwise the hosts are replaced
     * and the index reset, so the next select picks again at random.
     */
    static synchronized void setServerHosts(List<String> servers) {
        if (servers != null && servers.size() > 0) {
            serverIndex = -1;
            serverHosts.clear();
            serverHosts.addAll(servers);
        }
    }

    public static synchronized void setBackupHosts(List<String> servers) {
        if (servers != null && servers.size() > 0) {
            backupIndex = -1;
            backupHosts.clear();
            backupHosts.addAll(servers);
        }
    }

    public static synchronized String selectServerHost() {
        if (serverIndex == -1 || serverHosts.size() == 0) {
            if (serverHosts.size() == 0) {
                return "";
            }
            serverIndex = Math.abs(random.nextInt()) % serverHosts.size();
        }
        return serverHosts.get(serverIndex);
    }

    public static synchronized String selectBackupHost() {
        if (backupIndex == -1 || backupHosts.size() == 0) {
            if (backupHosts.size() == 0) {
                // With no backup hosts this falls back to the current primary host.
                return getCurrentServerHost();
            }
            backupIndex = Math.abs(random.nextInt()) % backupHosts.size();
        }
        return backupHosts.get(backupIndex);
    }

    private synchronized static void addServerHost(String host) {
        // Duplicates and empty strings are ignored. A new host resets the choice.
        if (!TextUtils.isEmpty(host) && !serverHosts.contains(host)) {
            serverIndex = -1;
            serverHosts.add(0, host);
        }
    }

    private synchronized static void addBackupHost(String host) {
        if (!TextUtils.isEmpty(host) && !backupHosts.contains(host)) {
            backupIndex = -1;
            backupHosts.add(0, host);
        }
    }

    /**
     * Steps to the next host and wraps, so with 3 hosts index 2 goes to 0. From -1 it lands on the
     * first host. With no hosts the index still becomes 0, but selectServerHost returns "" because
     * it checks the size first. Always returns true.
     */
    public static synchronized boolean switchToNextServerHost() {
        serverIndex++;
        if (serverIndex >= serverHosts.size()) {
            serverIndex = 0;
        }
        return true;
    }

    public static synchronized boolean switchToNextBackupHost() {
        // With no backup hosts this rotates the primary hosts instead.
        if (backupHosts.size() == 0) {
            return switchToNextServerHost();
        }
        backupIndex++;
        if (backupIndex >= backupHosts.size()) {
            backupIndex = 0;
        }
        return true;
    }

    public static int getBackupHostCount() {
        return backupHosts.size();
    }

    public static int getServerHostCount() {
        return serverHosts.size();
    }

    public enum ApiPath {
        ACTIVATE,
        SERVER_LIST,
        REMAIN,
        CONN_RECORD,
        SERVER_PING,
        INVITEE_BONUS,
        INVITER_BONUS,
        SERVERS_LIST_OPT
    }
}
