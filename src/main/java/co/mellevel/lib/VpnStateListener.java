/*
 * Declares the callbacks a VPN client receives over a connection's life: connect start and errors,
 * node errors and selection, connect and disconnect, node test requests, traffic counts and
 * incoming intents.
 */
package co.mellevel.lib;

import android.content.Intent;

public interface VpnStateListener {
    void onConnectStart();

    void onConnectError(int errorCode, String errorMsg);

    boolean onNodeError(int port, String protocol);

    void onNodeSelected(VpnNode node);

    void onNodeConnected(VpnNode node);

    void onNodeDisconnected(VpnNode node);

    void onTrafficUpdate(long outBytes, long inBytes);

    boolean onNodeTestRequired(VpnNode node);

    void onIntentReceived(Intent data);
}
