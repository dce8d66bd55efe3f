/*
 * Port whose key, host, protocol and port are all set at construction, plus a public index stored
 * as given.
 */
package co.mellevel.lib.model;

public class KeyedPort extends Port {
    public KeyedPort(String key, int index, String host, String protocol, int port) {
        this.key = key;
        this.index = index;
        this.host = host;
        this.protocol = protocol;
        this.port = port;
    }

    public int index;
}
