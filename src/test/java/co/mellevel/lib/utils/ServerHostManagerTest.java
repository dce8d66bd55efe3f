/*
 * Checks that ServerHostManager's selection stays usable when a host list is replaced by a shorter
 * one. Failovers move the server and backup selections to the last host of three-item lists.
 * One-item lists are then installed, and each must give its only host.
 */
package co.mellevel.lib.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ServerHostManagerTest {

    @Test
    public void aShorterHostListAfterFailoversGivesOneOfItsHosts() {
        ServerHostManager.setServerHosts(Arrays.asList("http://a", "http://b", "http://c"));
        ServerHostManager.setBackupHosts(Arrays.asList("http://x", "http://y", "http://z"));
        // failovers reach each list's last host
        while (!"http://c".equals(ServerHostManager.selectServerHost())) {
            ServerHostManager.switchToNextServerHost();
        }
        while (!"http://z".equals(ServerHostManager.selectBackupHost())) {
            ServerHostManager.switchToNextBackupHost();
        }

        // The earlier selection points at a third entry, which a one-item list does not have.
        ServerHostManager.setServerHosts(Collections.singletonList("http://d"));
        ServerHostManager.setBackupHosts(Collections.singletonList("http://w"));
        assertEquals("http://d", ServerHostManager.selectServerHost());
        assertEquals("http://w", ServerHostManager.selectBackupHost());
    }
}
