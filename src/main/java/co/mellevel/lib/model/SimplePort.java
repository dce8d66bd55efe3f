/*
 * Port built from host, protocol and port number, leaving key null and delay at -1.
 */
package co.mellevel.lib.model;

public class SimplePort extends Port {

    public SimplePort(String host, String protocol, int port) {
        this.host = host;
        this.protocol = protocol;
        this.port = port;
    }
}
