/*
 * Checks the delay, load and speed that updateLoad derives for UDP, TCP and dead ports, and that
 * sorting puts the best port first.
 */
package co.mellevel.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PortTest {

    @Test
    public void pingResultGivesDelayAndBestPortSortsFirst() {
        Port udp = new SimplePort("127.0.0.1", "udp", 1194);
        Port tcp = new SimplePort("127.0.0.1", "tcp", 443);
        Port dead = new SimplePort("127.0.0.1", "udp", 53);
        udp.updateLoad(50, 100);
        tcp.updateLoad(50, 100);
        // A load of 0 gives a delay of -1, marking the port as dead.
        dead.updateLoad(0, 100);

        assertEquals(225L, udp.delay);
        assertEquals(256L, tcp.delay); // tcp pays 0.1 on the speed fix
        assertEquals(-1L, dead.delay);
        assertEquals(50, udp.load);
        assertEquals(100L, udp.speed);

        List<Port> ports = new ArrayList<>();
        ports.add(dead);
        ports.add(tcp);
        ports.add(udp);
        // The ports are added in reverse order, so the sort must move them; dead goes last even
        // though -1 is the smallest delay, so the order is not a plain numeric one on delay.
        Collections.sort(ports);
        assertSame(udp, ports.get(0));
        assertSame(tcp, ports.get(1));
        assertSame(dead, ports.get(2));
    }
}
