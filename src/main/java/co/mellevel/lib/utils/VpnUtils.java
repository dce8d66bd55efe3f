/*
 * Stores the VPN session and the server lists as Java-serialized files in the app files directory,
 * and mirrors them in NodeCache fields and AppPrefs keys. activateFromApi posts a signed JSON
 * request, turns the answer into a session and saves it through saveUserInfo, which also
 * broadcasts the change; queryRemains later refreshes that session's subscription. Saved server
 * lists are regrouped into nodes by country and by country plus group, and findNodeWithFallback
 * and collectNodes pick nodes from those groups. writeVpnConfig turns one chosen server port into
 * the openvpn client file in the cache directory.
 */
package co.mellevel.lib.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.fb.util.DeviceInfo;
import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.ConnectionStatus;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.Subscription;
import co.mellevel.lib.net.JsonHttpClient;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.json.GsonUtils;
import co.mellevel.lib.stat.json.StatReporter;
import co.mellevel.lib.vip.util.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the VPN core: session and server list storage, API calls, node lookup, the openvpn config,
 * device, network and time helpers.
 */
public class VpnUtils {
    /**
     * These three names are files under getFilesDir; the openvpn config file goes in the cache
     * directory instead.
     */
    private static final String USER_FILE = "user_info.ser";
    private static final String SERVER_FILE = "server_list.ser";
    private static final String VISIBLE_FILE = "server_visible.ser";
    private static final String CONFIG_FILE = "client.conf";

    // ==================== session ====================

    public static ConnectionStatus loadUserInfo(Context context) {
        // Null when the file is absent or cannot be deserialized.
        return (ConnectionStatus) readObject(getFilePath(context, USER_FILE));
    }

    public static void saveUserInfo(Context context, ConnectionStatus status) {
        // A null session writes nothing and sends no broadcast.
        if (status == null) {
            return;
        }
        writeObject(getFilePath(context, USER_FILE), status);
        // The broadcast goes out after the write attempt, so receivers that reload the file read
        // the new session. A failed write is only logged, and the broadcast is still sent.
        context.sendBroadcast(new Intent(BroadcastActions.getUserInfoChangedAction()));
    }

    /**
     * Activates this device with the API and makes the answer the current session.
     *
     * @return the session, one with {@link ConnectionStatus#UNSET} user id when the API refuses the user, or null
     * when the host could not be reached
     */
    public static ConnectionStatus activateFromApi(Context context, String url) {
        ConnectionStatus status;
        try {
            // The nonce is 0 to 9,999,999 as a decimal string. The same string is sent in the body
            // and hashed into the X-Auth-Token header by computeApiSign.
            String nonce = String.valueOf(new SecureRandom().nextInt(10000000));
            String account = getGoogleAccountName(context);
            JSONObject request = new JSONObject();
            request.put("app_type", getMetaDataInt(context, "app_type"));
            // getDeviceUid returns the same stored id on every call, so this value and the later
            // uid assignment agree.
            request.put("uid", getDeviceUid(context));
            request.put("google_account", account);
            request.put("country", getCountryCode(context));
            request.put("app_package_name", context.getPackageName());
            request.put("app_ver_code", String.valueOf(getAppVersionCode(context)));
            request.put("app_ver_name", getAppVersionName(context));
            request.put("nonce", nonce);
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", computeApiSign(context, nonce));
            JSONObject response = new JSONObject(JsonHttpClient.getInstance().postJsonWithHeaders(url, headers, request));

            // The parsed session is then given the device uid and the answer's status, which is 0
            // when absent.
            status = AppTypeHelper.getInfo().parseUser(response);
            status.uid = getDeviceUid(context);
            status.status = response.optInt("status");
            VpnPreferences preferences = VpnPreferences.getInstance();
            // Credentials are replaced only when the answer has user_name; otherwise the stored
            // ones stay.
            if (response.has("user_name")) {
                preferences.setAccount(response.optString("user_name"));
                preferences.setPassword(response.optString("user_passwd"));
            }
            // These preferences are set only after a parsed answer, not on the refused or failed
            // paths.
            preferences.setActivated(true);
            preferences.setActivateGoogleAccount(account);
            preferences.setUpdateUserInfoTime(System.currentTimeMillis());
        } catch (AuthException e) {
            // A refused user still gets a session, which is made current and saved below, with the
            // broadcast.
            status = new ConnectionStatus();
            status.userId = ConnectionStatus.UNSET;
        } catch (Throwable e) {
            StatReporter.logException(e);
            return null;
        }
        NodeCache.currentSession = status;
        saveUserInfo(context, status);
        return status;
    }

    /**
     * Asks the API for the session's remaining VIP time and sets it as the session's subscription.
     */
    public static boolean queryRemains(Context context, ConnectionStatus status, String url) {
        // A null session returns false without sending a request.
        if (status == null) {
            return false;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("user_id", status.userId);
            request.put("token", status.token);
            request.put("uid", status.uid);
            JSONObject response = new JSONObject(JsonHttpClient.getInstance().postJson(url, request));
            // Any non-zero code returns false and leaves the subscription as it was; a missing
            // code is read as 0.
            if (response.optInt("code", 0) != 0) {
                return false;
            }
            JSONObject data = response.optJSONObject("data");
            // Uses the data object when present, else the whole answer; e.g.
            // {"code":0,"data":{...}} is read from data.
            Subscription subscription = GsonUtils.fromJson((data == null ? response : data).toString(), Subscription.class);
            status.setSubscription(subscription);
            // The refresh time moves only on success.
            VpnPreferences.getInstance().setUpdateUserInfoTime(System.currentTimeMillis());
            return true;
        } catch (Throwable e) {
            StatReporter.logException(e);
            return false;
        }
    }

    /**
     * Takes the backup API hosts from the remote config key {@code backup_hosts} (a JSON array), when it has one.
     */
    public static void loadBackupServers() {
        String hosts = RemoteConfigManager.loadConfigString("backup_hosts", false, true);
        // An empty or missing config leaves the backup hosts as they were.
        if (TextUtils.isEmpty(hosts)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(hosts);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            // Reached only after every element was read, so a bad array sets no hosts; the error
            // is only logged.
            ServerHostManager.setBackupHosts(list);
        } catch (Throwable e) {
            StatReporter.logException(e);
        }
    }

    /**
     * Returns "-" when the signature hash is "-" or when hashing fails. Otherwise it returns the
     * lowercase hex of SHA-256 over the package, the signature and the nonce, joined by colons.
     */
    public static String computeApiSign(Context context, String nonce) {
        String signature = DeviceInfo.getSignatureHash(context);
        if ("-".equals(signature)) {
            return "-";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest((context.getPackageName() + ":" + signature + ":" + nonce).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps each byte as two hex digits; e.g. byte -1 becomes "ff",
                // so the 32 digest bytes give 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "-";
        }
    }

    private static String getDeviceUid(Context context) {
        String uid = AppPrefs.getString(context, "device_uid");
        // A random UUID is made on the first call, or whenever the stored value is empty, and
        // saved for later calls.
        if (TextUtils.isEmpty(uid)) {
            uid = UUID.randomUUID().toString();
            AppPrefs.putString(context, "device_uid", uid);
        }
        return uid;
    }

    public static String getTestUser() {
        return VpnPreferences.getInstance().getAccount();
    }

    public static String getGoogleAccountName(Context context) {
        try {
            // Takes the first account of type com.google; the method returns "" when there is none
            // or when the lookup throws.
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts != null && accounts.length > 0) {
                return accounts[0].name;
            }
        } catch (Throwable e) {
            StatReporter.logException(e);
        }
        return "";
    }

    // ==================== server list ====================

    @SuppressWarnings("unchecked")
    public static List<ServerInfo> loadServerList(Context context) {
        List<ServerInfo> list = (List<ServerInfo>) readObject(getFilePath(context, SERVER_FILE));
        // Never null: a missing or unreadable file gives a new empty list.
        return list == null ? new ArrayList<ServerInfo>() : list;
    }

    @SuppressWarnings("unchecked")
    public static List<ServerInfo> loadVisibleServers(Context context) {
        List<ServerInfo> list = (List<ServerInfo>) readObject(getFilePath(context, VISIBLE_FILE));
        return list == null ? new ArrayList<ServerInfo>() : list;
    }

    /**
     * Saves the servers that passed the ping test as the available ones, valid for this app version.
     */
    public static void saveServerList(Context context, List<ServerInfo> servers) {
        // The file gets a copy made by writeList, while NodeCache keeps the caller's list itself.
        // The cache and the version mark are updated even if the write returns false.
        FileUtils.writeList(getFilePath(context, SERVER_FILE), servers);
        NodeCache.availableServerModels = servers;
        // Records the app version this list was saved under.
        AppPrefs.putInt(context, "version_code_server_valid", getAppVersionCode(context));
    }

    /**
     * Groups all servers of the list by country (the free nodes) and keeps them as the whole node list.
     */
    public static void saveCountryList(Context context, List<ServerInfo> servers) {
        // Each server goes both into the flat list, in input order, and into its country bucket;
        // e.g. servers in US, DE, US give buckets DE=[2nd] and US=[1st, 3rd], and server_countries
        // "DE,US".
        Map<String, List<VpnNode>> byCountry = new HashMap<>();
        List<VpnNode> all = new ArrayList<>();
        for (ServerInfo server : servers) {
            VpnNode node = toVpnNode(server);
            all.add(node);
            addNode(byCountry, server.countryCode, node);
        }
        NodeCache.nodesByCountry = byCountry;
        NodeCache.selectedNodes = all;
        AppPrefs.putString(context, "server_countries", TextUtils.join(",", sortedKeys(byCountry)));
    }

    /**
     * Groups all servers of the list by area (country and city).
     */
    public static void saveServerAreas(Context context, List<ServerInfo> servers) {
        Map<String, List<VpnNode>> byRegion = new HashMap<>();
        for (ServerInfo server : servers) {
            // The bucket key is the country code and the group joined by a colon, e.g. "US:East".
            addNode(byRegion, server.countryCode + ":" + server.group, toVpnNode(server));
        }
        NodeCache.nodesByRegion = byRegion;
        // The area keys are stored sorted and comma-joined, like the country list.
        AppPrefs.putString(context, "server_areas", TextUtils.join(",", sortedKeys(byRegion)));
    }

    private static void addNode(Map<String, List<VpnNode>> map, String key, VpnNode node) {
        List<VpnNode> list = map.get(key);
        // Creates the bucket on first use; nodes keep their insertion order within it.
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(node);
    }

    private static List<String> sortedKeys(Map<String, List<VpnNode>> map) {
        List<String> keys = new ArrayList<>(map.keySet());
        // Natural String order, so results do not depend on HashMap iteration order; uppercase
        // letters sort before lowercase.
        Collections.sort(keys);
        return keys;
    }

    // ==================== nodes ====================

    public static VpnNode toVpnNode(ServerInfo server) {
        if (server == null) {
            // A null server maps to null, so toVpnNodes puts a null entry in its list for it.
            return null;
        }
        return new VpnNode(server.name, server.countryName, server.countryCode, server.group, server.group, server.vip);
    }

    public static List<VpnNode> toVpnNodes(List<ServerInfo> servers) {
        List<VpnNode> nodes = new ArrayList<>();
        if (servers != null) {
            for (ServerInfo server : servers) {
                nodes.add(toVpnNode(server));
            }
        }
        return nodes;
    }

    /**
     * @return the VIP or free nodes of the groups, in the order of the group keys; only the first of each group
     * when skipDup
     */
    public static List<VpnNode> collectNodes(Map<String, List<VpnNode>> groups, boolean vip, boolean skipDup) {
        List<VpnNode> result = new ArrayList<>();
        // Example: {DE:[free a, VIP b, free c], US:[VIP d]} with vip false gives [a, c], or just
        // [a] with skipDup. With vip true it gives [b, d].
        for (String key : sortedKeys(groups)) {
            for (VpnNode node : groups.get(key)) {
                if (node.isVip() == vip) {
                    result.add(node);
                    if (skipDup) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks from index start for a node of the same kind (VIP or free) in the country and city, then in the
     * country, then (findNearest) any node of that kind.
     */
    public static VpnNode findNodeWithFallback(boolean vip, String country, String city, List<VpnNode> nodes, int start, boolean findNearest) {
        // Each pass rescans from start. E.g. for free nodes [DE/Berlin, US/NY, US/LA], a search
        // for free US/LA returns index 2 in pass 0, and US/Boston returns index 1 in pass 1. FR
        // returns index 0 in pass 2, or null when findNearest is false.
        for (int pass = 0; pass < 3; pass++) {
            if (pass == 2 && !findNearest) {
                break;
            }
            // A negative start is treated as 0; a start past the end finds nothing.
            for (int i = Math.max(0, start); i < nodes.size(); i++) {
                VpnNode node = nodes.get(i);
                if (node.isVip() != vip) {
                    continue;
                }
                // Matching ignores case, and a node with a null country code or city never matches
                // on that field.
                boolean sameCountry = node.getCountryCode() != null && node.getCountryCode().equalsIgnoreCase(country);
                boolean sameCity = node.getCity() != null && node.getCity().equalsIgnoreCase(city);
                if ((pass == 0 && sameCountry && sameCity) || (pass == 1 && sameCountry) || pass == 2) {
                    return node;
                }
            }
        }
        return null;
    }

    // ==================== openvpn config ====================

    /**
     * Writes cacheDir/client.conf for the server's port at index, naming the management channel that
     * {@link co.mellevel.lib.openvpn.VpnThread} listens on.
     */
    public static boolean writeVpnConfig(Context context, ServerInfo server, int index) {
        // Returns false for a null server or an index outside its port list, without writing
        // anything.
        if (server == null || index < 0 || index >= server.getServers().size()) {
            return false;
        }
        Port port = server.getServers().get(index);
        StringBuilder sb = new StringBuilder();
        sb.append("client\n");
        sb.append("dev tun\n");
        // "tcp" in any case gives tcp-client; anything else, null included, gives udp.
        sb.append("proto ").append("tcp".equalsIgnoreCase(port.protocol) ? "tcp-client" : "udp").append('\n');
        sb.append("remote ").append(server.name).append(' ').append(port.port).append('\n');
        // The scramble line is written only when the port has a key.
        if (!TextUtils.isEmpty(port.key)) {
            sb.append("scramble xormask ").append(port.key).append('\n');
        }
        // A missing valid_mtu reads as -1 here, and any value not above 0 leaves the tun-mtu line
        // out.
        int mtu = AppPrefs.getInt(context, "valid_mtu", -1);
        if (mtu > 0) {
            sb.append("tun-mtu ").append(mtu).append('\n');
        }
        sb.append("nobind\n");
        // A free local port is picked now for the management channel, and management-client makes
        // openvpn connect out to it.
        sb.append("management 127.0.0.1 ").append(findFreePort()).append('\n');
        sb.append("management-client\n");
        String path = context.getCacheDir().getAbsolutePath() + File.separator + CONFIG_FILE;
        // FileUtils.writeString writes through a temporary file and a rename, and its result is
        // returned.
        return FileUtils.writeString(path, sb.toString(), "UTF-8");
    }

    private static int findFreePort() {
        ServerSocket socket = null;
        try {
            // Binding port 0 lets the system choose a free port; its number is read and the socket
            // is then closed.
            socket = new ServerSocket(0);
            return socket.getLocalPort();
        } catch (Exception e) {
            // 7505 is returned if no socket could be opened.
            return 7505;
        } finally {
            FileUtils.closeQuietly(socket);
        }
    }

    // ==================== device, network, app ====================

    public static String getCountryCode(Context context) {
        return DeviceInfo.getCountryCode(context);
    }

    public static String getNetworkCountryIso(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when the device has no telephony service.
        return tm == null ? null : tm.getNetworkCountryIso();
    }

    public static String getNetworkOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getNetworkOperatorName();
        // Returns "" instead of null.
        return name == null ? "" : name;
    }

    public static String getNetworkTypeName(Context context) {
        return DeviceInfo.getNetworkType(context);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False when there is no active network.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only when the active network is connected and is of Wi-Fi type.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static int getAppVersionCode(Context context) {
        // Returns 0 when the package lookup fails.
        return StatReporter.getVersionCode(context);
    }

    public static String getAppVersionName(Context context) {
        return DeviceUtils.getAppVersion(context);
    }

    public static String getMetaDataString(Context context, String key, String defaultValue) {
        String value = DeviceInfo.getMetaData(context, key);
        // The default is used only when the value is null.
        return value == null ? defaultValue : value;
    }

    public static int getMetaDataInt(Context context, String key) {
        try {
            // Integer.parseInt throws on a null or non-numeric value, which gives -1; e.g. "3"
            // gives 3 and "abc" gives -1.
            return Integer.parseInt(DeviceInfo.getMetaData(context, key));
        } catch (Exception e) {
            return -1;
        }
    }

    public static String buildVpnSdkKey(Context context, String name) {
        // E.g. package a.b and name key give "a.b.vpnsdk.key".
        return context.getPackageName() + ".vpnsdk." + name;
    }

    // ==================== files ====================

    public static String getFilePath(Context context, String name) {
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }

    public static String readAssetText(Context context, String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            // Null on any failure, a missing asset included; the bytes are decoded as UTF-8.
            return new String(JsonHttpClient.readFully(in), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    private static void writeObject(String path, Serializable object) {
        ObjectOutputStream out = null;
        try {
            // Writes straight to the target path, and failures are only logged.
            out = new ObjectOutputStream(new FileOutputStream(path));
            out.writeObject(object);
        } catch (Exception e) {
            StatReporter.logException(e);
        } finally {
            FileUtils.closeQuietly(out);
        }
    }

    private static Object readObject(String path) {
        // A missing file returns null without logging; other read failures are logged and also
        // return null.
        if (!new File(path).exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(path));
            return in.readObject();
        } catch (Exception e) {
            StatReporter.logException(e);
            return null;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    // ==================== time ====================

    /**
     * @return whether the valid MTU was saved at least the given number of days ago
     */
    public static boolean isMtuCheckDue(Context context, int days) {
        long saved = AppPrefs.getLong(context, "save_valid_mtu_millis");
        // DAY_IN_MILLIS is a long, so the product is computed in long and cannot overflow int;
        // e.g. days 3 with the MTU saved 2 days ago gives false.
        return System.currentTimeMillis() - saved >= days * DateUtils.DAY_IN_MILLIS;
    }

    public static boolean isSameDay(long time) {
        // True when the time falls within today's local window, from midnight up to but not
        // including the next midnight.
        return time >= getTodayStartMillis() && time < getTodayStartMillis() + DateUtils.DAY_IN_MILLIS;
    }

    public static long getTodayStartMillis() {
        // Uses the default time zone, so "today" follows the device's local clock.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
