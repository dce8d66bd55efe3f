/*
 * Plain holder for one port-forward entry, a local source port mapped to a remote IP and port,
 * printable through toString.
 */
package co.mellevel.lib.openvpn;

public class ForwardItem {
    public int srcPort;
    public String remoteIp;
    public int remotePort;

    @Override
    public String toString() {
        return "ForwardItem [srcPort=" + srcPort + ", remoteIp=" + remoteIp + ", remotePort=" + remotePort + "]";
    }
}
