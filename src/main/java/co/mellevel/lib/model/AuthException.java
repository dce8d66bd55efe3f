/*
 * IOException subtype that fetchServers catches on its own to clear the saved server list.
 */
package co.mellevel.lib.model;

import java.io.IOException;

public class AuthException extends IOException {
    public AuthException(String detailMessage) {
        super(detailMessage);
    }
}
