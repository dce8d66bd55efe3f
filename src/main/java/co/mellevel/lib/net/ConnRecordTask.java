/*
 * Reports one connection attempt to the CONN_RECORD API path. The constructor measures the elapsed
 * time, and run builds a JSON record from the current session and the chosen server, then posts it
 * through the JsonHttpClient singleton. Fields are set only at construction. run sends nothing
 * when the session, server group or server index is unusable.
 */
package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.model.ConnectionStatus;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.stat.json.StatReporter;
import co.mellevel.lib.utils.NodeCache;
import co.mellevel.lib.utils.ServerHostManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnRecordTask implements Runnable {

    private Context context;
    private long connTime;
    private ServerInfo serverGroup;
    private int serverIndex;
    /**
     * -1 means no MTU was given, and buildRecord then leaves the mtu key out; only the
     * six-argument constructor replaces it.
     */
    private int mtu = -1;

    /**
     * For a connected attempt, connTime is the milliseconds since startConn; a start 2500 ms ago
     * gives 2500 and the record is kept. A value below zero or above 60000 returns early, leaving
     * serverGroup null so run posts nothing. When not connected the value is startConn minus now,
     * so a start in the past gives a negative number.
     */
    public ConnRecordTask(Context context, long startConn, ServerInfo serverGroup, int serverIndex, int mtu, boolean connected) {
        this.context = context;
        if (connected) {
            connTime = System.currentTimeMillis() - startConn;
            if (connTime < 0 || connTime > 60 * 1000) {
                return;
            }
        } else {
            connTime = startConn - System.currentTimeMillis();
        }
        this.serverGroup = serverGroup;
        this.serverIndex = serverIndex;
        this.mtu = mtu;
    }

    /**
     * Same as the constructor above but without an MTU, so mtu stays -1 and no mtu field is sent.
     */
    public ConnRecordTask(Context context, long startConn, ServerInfo serverGroup, int serverIndex, boolean connected) {
        this.context = context;
        if (connected) {
            connTime = System.currentTimeMillis() - startConn;
            if (connTime < 0 || connTime > 60 * 1000) {
                return;
            }
        } else {
            connTime = startConn - System.currentTimeMillis();
        }
        this.serverGroup = serverGroup;
        this.serverIndex = serverIndex;
    }

    @Override
    public void run() {
        recordConnection();
    }

    /**
     * Returns false without sending when there is no current session, no server group (including
     * after a constructor's early return) or an index outside the server list; for 3 servers only
     * 0 to 2 pass. A failure while building or posting is logged and also yields false, and run
     * ignores the result.
     */
    private boolean recordConnection() {
        boolean result = false;
        if (NodeCache.currentSession == null
                || serverGroup == null
                || serverIndex < 0
                || serverIndex >= serverGroup.getServers().size()) {
            return false;
        }

        try {
            String url = ServerHostManager.getUrl(ServerHostManager.ApiPath.CONN_RECORD);
            JSONObject jsonObject = buildRecord(NodeCache.currentSession, serverIndex);
            JsonHttpClient.getInstance().postJson(url, jsonObject);
            result = true;
        } catch (Exception e) {
            StatReporter.logException(e);
        }
        return result;
    }

    /**
     * Takes the base fields from the app type's buildPingJson and appends mtu and conn_time. If
     * the app type is not found or a put fails, an empty object is returned and still posted. If
     * buildPingJson returns null, null is passed on and JsonHttpClient sends {} instead.
     */
    private JSONObject buildRecord(ConnectionStatus status, int serverIndex) {
        JSONObject info;
        try {
            info = AppTypeHelper.getInfo().buildPingJson(context, status, serverGroup, serverIndex);
            if (info != null) {
                if (mtu != -1) {
                    info.put("mtu", mtu);
                }
                info.put("conn_time", connTime);
            }
        } catch (AppTypeNotFoundException e) {
            StatReporter.logException(e);
            info = new JSONObject();
        } catch (JSONException e) {
            StatReporter.logException(e);
            info = new JSONObject();
        }

        return info;
    }
}
