/*
 * Shared helpers for the jbridge tests. They hand out distinct ports, start hosts and clients the
 * way the example does, ask with a time limit, and poll a condition until it holds. Open_Host and
 * Exclusive_Hub are minimal anchors that wrap each socket in a plain Bridge, so that tests can
 * also use Open_Entrance and Exclusive_Platform.
 */
package jbridge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import example.Example;
import example.Example.Client;
import example.Example.Host;
import example.Example.Text_Request;
import jbridge.anchor.entrance.Open_Entrance;
import jbridge.anchor.platform.Exclusive_Platform;

/** Hosts and clients on localhost, joined as the example joins them. */
class Bridges {
    /**
     * Shared by every test class, so no two tests reuse a port even when they run concurrently.
     */
    private static final AtomicInteger ports = new AtomicInteger(41730);

    static int next_port() {
        // Increments before returning, so the first port handed out is 41731.
        return ports.incrementAndGet();
    }

    static Host host(int port) throws IOException {
        return Example.start(new Host(port));
    }

    static Client client(int port) throws IOException {
        return Example.start(new Client(new Socket("localhost", port)));
    }

    static String ask(Bridge bridge, String text) throws Exception {
        // Waits at most 10 seconds for the reply, so a lost reply fails the test with a
        // TimeoutException instead of hanging.
        return bridge.issue_request(new Text_Request(bridge, text)).get(10, TimeUnit.SECONDS);
    }

    static void wait_until(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 200 times at 100 ms intervals, about 20 seconds in all, and stops early
        // once the condition holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        // The condition is checked once more after the loop, so a timeout fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * An entrance that takes connections on a port; the tests read its single bridge field.
     */
    static class Open_Host extends Open_Entrance {
        Open_Host(int port) throws IOException {
            super(port);
        }

        @Override
        public Bridge get_bridge(Socket socket) throws IOException {
            return new Bridge(this, socket);
        }
    }

    /**
     * Built without a port; bridges are added through build_bridge_to on sockets the test has
     * already connected.
     */
    static class Exclusive_Hub extends Exclusive_Platform {
        Exclusive_Hub() {
            super((ThreadPoolExecutor) Executors.newCachedThreadPool());
        }

        @Override
        protected Bridge get_bridge(Socket socket) throws IOException {
            return new Bridge(this, socket);
        }
    }
}
