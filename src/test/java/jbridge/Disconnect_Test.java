/*
 * Covers what happens when connections drop or are shut down. It checks that an open entrance
 * accepts a new client after one hangs up, and that an exclusive entrance shuts down exactly once
 * while the host drops its bridge. It checks that an open platform stops its worker pools and
 * frees its port. It also checks that both an exclusive entrance and an exclusive platform
 * reconnect to a restarted host until their owner shuts them down. The two reconnect tests share
 * restart_host_and_ask_again and differ only in which bridge they watch and how it is shut down.
 */
package jbridge;

import static example.Example.start;
import static jbridge.Bridges.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import example.Example.Client;
import example.Example.Host;

class Disconnect_Test {

    @Test
    void open_entrance_takes_a_second_client_after_the_first_drops() throws Exception {
        int port = next_port();
        start(new Open_Host(port));
        // A raw socket that connects and closes at once, so the entrance sees a peer drop before
        // the real client arrives.
        new Socket("localhost", port).close();
        Client second = client(port);
        assertEquals("heard: again", ask(second.bridge, "again"));
    }

    @Test
    void exclusive_entrance_shuts_down_once_and_the_platform_drops_its_bridge() throws Exception {
        int port = next_port();
        Host host = host(port);
        AtomicInteger shutdowns = new AtomicInteger();
        // An anonymous Client whose bridges count each shutdown_message call, so the test can tell
        // whether shutdown ran more than once.
        Client client = start(new Client(new Socket("localhost", port)) {
            @Override
            public Bridge get_bridge(Socket socket) throws IOException {
                return new Bridge(this, socket) {
                    @Override
                    protected void shutdown_message() {
                        shutdowns.incrementAndGet();
                    }
                };
            }
        });
        wait_until(() -> host.connected_bridges.size() == 1);
        client.shut_down(client.bridge);
        wait_until(() -> !client.bridge.connected.get() && host.connected_bridges.isEmpty());
        // Gives a late second shutdown message time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(1, shutdowns.get());
        assertTrue(client.timeout_worker_pool().isShutdown() && client.heartbeat_worker_pool().isShutdown());
    }

    @Test
    void open_platform_frees_its_port_on_shutdown() throws Exception {
        int port = next_port();
        Host first = host(port);
        wait_until(first.running::get);
        first.shutdown();
        assertTrue(first.timeout_worker_pool().isShutdown() && first.heartbeat_worker_pool().isShutdown());
        Host early = new Host(next_port());
        // Shut down before run is ever called; assertTimeoutPreemptively then checks that run
        // returns within 5 seconds instead of blocking.
        early.shutdown();
        assertTimeoutPreemptively(Duration.ofSeconds(5), early::run);
        wait_until(() -> {
            // Binding succeeds only once the first host has released the port. Try-with-resources
            // closes the probe right away, leaving the port free for the second host.
            try (ServerSocket probe = new ServerSocket(port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        Host second = host(port);
        // A raw socket is enough here, because the host registers a bridge for any accepted
        // connection.
        new Socket("localhost", port);
        wait_until(() -> second.connected_bridges.size() == 1);
    }

    @Test
    void exclusive_entrance_reconnects_until_shut_down() throws Exception {
        int port = next_port();
        Open_Host first = start(new Open_Host(port));
        Client client = client(port);
        restart_host_and_ask_again(first, port, client.bridge, () -> client.shut_down(client.bridge));
    }

    @Test
    void platform_reconnects_its_client_side_bridge_until_shut_down() throws Exception {
        int port = next_port();
        Open_Host first = start(new Open_Host(port));
        Socket socket = new Socket();
        // Binds the client end to a fixed local port, 10000 above the host's port (41735 gives
        // 51735), before connecting.
        socket.bind(new InetSocketAddress("localhost", port + 10000));
        socket.connect(new InetSocketAddress("localhost", port));
        Exclusive_Hub platform = start(new Exclusive_Hub());
        platform.build_bridge_to(socket);
        // The platform's only bridge is the one just built to the open host.
        restart_host_and_ask_again(first, port, platform.connected_bridges.iterator().next(), platform::shutdown);
    }

    /** Asks before and after a host restart; then, host down, the owner's shut-down stops reconnects. */
    private static void restart_host_and_ask_again(Open_Host first, int port, Bridge bridge, Runnable shut_down)
            throws Exception {
        // The first ask confirms the bridge works before any restart.
        assertEquals("heard: before", ask(bridge, "before"));
        first.shut_down(first.bridge);
        Open_Host second = start(new Open_Host(port));
        // Polls for both conditions: the new host has accepted a bridge and this side has
        // reconnected.
        wait_until(() -> second.bridge != null && bridge.connected.get());
        assertEquals("heard: after", ask(bridge, "after"));
        second.shut_down(second.bridge);
        wait_until(() -> !bridge.connected.get());
        shut_down.run();
        // After the owner's shutdown, the third host must stay unreached for the full 6 seconds,
        // which shows that reconnect attempts have stopped.
        Open_Host third = start(new Open_Host(port));
        Thread.sleep(6000);
        assertNull(third.bridge);
    }
}
