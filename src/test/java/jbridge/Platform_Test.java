/*
 * Tests a host that serves many clients at once. It covers broadcasting requests and orders with
 * and without excluded bridges, and heartbeats that keep a replying bridge while dropping one
 * whose peer never answers. It also checks that an exclusive platform keeps only one bridge per
 * remote address. Bridges are told apart by comparing the host-side remote port with a client
 * socket's local port, or by identity with a bridge already found.
 */
package jbridge;

import static example.Example.start;
import static jbridge.Bridges.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import example.Example.Client;
import example.Example.Host;
import example.Example.Text_Request;
import jbridge.Exchange_Test.Note_Order;
import jbridge.exchange.request.Request;
import jbridge.exchange.request.Request_Factory;
import jbridge.heart_beating.Heartbeat_Factory;

class Platform_Test {

    @Test
    void broadcast_reaches_every_client_but_the_excluded() throws Exception {
        int port = next_port();
        Host host = host(port);
        Socket first = new Socket("localhost", port);
        start(new Client(first));
        client(port);
        wait_until(() -> host.connected_bridges.size() == 2);
        Bridge excluded = host.connected_bridges.stream()
                .filter(bridge -> bridge.address.getPort() == first.getLocalPort()).findAny().get();
        Request_Factory<String> factory = bridge -> new Text_Request(bridge, "all");
        // Two clients with one excluded leaves exactly one request, addressed to the other client.
        var pairs = host.issue_requests_exclude(factory, Set.of(excluded));
        assertEquals(1, pairs.size());
        var pair = pairs.iterator().next();
        assertNotSame(excluded, ((Request<?>) pair.first).originator);
        assertEquals("heard: all", ((Future<?>) pair.second).get(10, TimeUnit.SECONDS));

        Note_Order.served = new CountDownLatch(2);
        // ordered is reset as well, since each order's ordering() counts it down, even though only
        // served is checked here.
        Note_Order.ordered = new CountDownLatch(2);
        host.issue_orders(bridge -> new Note_Order(bridge));
        assertTrue(Note_Order.served.await(10, TimeUnit.SECONDS));
    }

    @Test
    void heartbeat_keeps_a_live_bridge_and_drops_a_silent_one() throws Exception {
        int port = next_port();
        Host host = host(port);
        client(port);
        wait_until(() -> host.connected_bridges.size() == 1);
        Bridge live = host.connected_bridges.iterator().next();
        // An empty exclusion set sends a heartbeat to every bridge, and every future is awaited.
        for (var pair : host.issue_orders_exclude(new Heartbeat_Factory(), Set.of()))
            ((Future<?>) pair.second).get(10, TimeUnit.SECONDS);
        assertTrue(live.connected.get());

        // A raw socket with no bridge behind it, so it never answers a heartbeat.
        Socket silent = new Socket("localhost", port);
        wait_until(() -> host.connected_bridges.size() == 2);
        Bridge silent_bridge = host.connected_bridges.stream().filter(bridge -> bridge != live).findAny().get();
        host.issue_orders(new Heartbeat_Factory());
        wait_until(() -> !silent_bridge.connected.get() && !host.connected_bridges.contains(silent_bridge));
        assertTrue(live.connected.get());
        silent.close();
    }

    @Test
    void exclusive_platform_keeps_one_bridge_per_address() throws Exception {
        Exclusive_Hub platform = new Exclusive_Hub();
        int port = next_port();
        try (ServerSocket server = new ServerSocket(port)) {
            for (String address : new String[] {"127.0.0.1", "127.0.0.1", "127.0.0.2"}) {
                new Socket(InetAddress.getLoopbackAddress(), port, InetAddress.getByName(address), 0);
                platform.build_bridge_to(server.accept());
            }
        }
        assertEquals(2, platform.connected_bridges.size());
    }
}
