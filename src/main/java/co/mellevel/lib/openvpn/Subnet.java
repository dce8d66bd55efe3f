/*
 * Turns a dotted IPv4 address and netmask into a network address and a CIDR prefix length, both
 * worked out once in the constructor.
 */
package co.mellevel.lib.openvpn;

import java.util.Locale;

class Subnet {

    private String networkAddress;
    private int prefixLength;

    public Subnet(String strIpAddress, String strNetmask) {
        int ipAddr = 0;
        String[] octets = strIpAddress.split("\\.");
        for(String v : octets) {
            ipAddr = ipAddr << 8 | (Integer.valueOf(v) & 0xFF);
        }

        int netmaskInt = 0;
        octets = strNetmask.split("\\.");
        for(String v : octets) {
            netmaskInt = netmaskInt << 8 | (Integer.valueOf(v) & 0xFF);
        }

        int bits = 32;
        int temp = netmaskInt;
        while (bits > 0) {
            if ((temp & 0x1) == 0) {
                bits--;
                temp >>= 1;
            } else {
                break;
            }
        }
        this.prefixLength = bits;

        int networkIp = ipAddr & netmaskInt;
        this.networkAddress = String.format(Locale.US, "%d.%d.%d.%d", (networkIp >> 24) & 0xFF, (networkIp >> 16) & 0xFF, (networkIp >> 8) & 0xFF, networkIp & 0xFF);
    }

    public String getNetworkAddress() {
        return networkAddress;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    @Override
    public String toString() {
        return getNetworkAddress() + "/" + getPrefixLength();
    }
}
