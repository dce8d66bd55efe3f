package co.mellevel.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A VPN server (host) of the server list with its ports, as parsed from the API and ranked by the ping test.
 */
public class ServerInfo implements Serializable, Cloneable {
    public String name;
    public String countryCode;
    public String countryName;
    public String group;
    public int load;
    /**
     * -1 means not set, both here and for delay.
     */
    public int mtu = -1;
    public int controlChannelMtu = -1;
    public boolean vip;
    public int delay = -1;

    private List<Port> servers = new ArrayList<>();

    public ServerInfo(String countryCode) {
        this.countryCode = countryCode;
        // English display name of the code. Locale returns the code itself when it has no name for
        // it.
        this.countryName = new Locale("", countryCode).getDisplayCountry(Locale.US);
    }

    public List<Port> getServers() {
        return servers;
    }

    public void setServers(List<Port> servers) {
        this.servers = servers;
    }

    public void addServers(List<Port> ports) {
        servers.addAll(ports);
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean isSameServer(ServerInfo other) {
        // Servers match by name only, so a server with no name never matches.
        return other != null && name != null && name.equals(other.name);
    }

    /**
     * Drops the ports that did not answer the last ping test.
     */
    public void refreshPorts() {
        Iterator<Port> iterator = servers.iterator();
        while (iterator.hasNext()) {
            // A negative delay, including the unset -1, removes the port.
            if (iterator.next().delay < 0) {
                iterator.remove();
            }
        }
    }

    /**
     * A copy with a port list of its own, so that a ping test leaves the server list's ports as they are.
     */
    public ServerInfo copy() {
        try {
            ServerInfo copy = (ServerInfo) clone();
            // clone() alone would share the list. The copy gets its own list, but the Port objects
            // in it are shared.
            copy.servers = new ArrayList<>(servers);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ServerInfo[" + name + ", " + countryCode + "/" + group + ", delay=" + delay + ", ports=" + servers.size() + "]";
    }
}
