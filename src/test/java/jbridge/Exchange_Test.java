/*
 * Tests single exchanges between one host and one client over a real socket. It covers a plain
 * request and reply, and an order served and ordered on both sides and then removed from each
 * bridge's active exchanges. It also covers a request that passes intermediate phases before its
 * answer, and a request cancelled by its time limit without harming the bridge. Both sides run in
 * one JVM, so Note_Order's static latches count calls made on either side.
 */
package jbridge;

import static jbridge.Bridges.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import example.Example.Client;
import example.Example.Host;
import example.Example.Text_Request;
import jbridge.exchange.order.Order;
import jbridge.exchange.request.Request;

class Exchange_Test {

    public static class Note_Order extends Order {
        /**
         * Static so that the serving copy, rebuilt on the other bridge, counts down the same latch
         * as the test. Tests must set both latches before issuing.
         */
        static CountDownLatch served;
        static CountDownLatch ordered;

        public Note_Order() {
        }

        Note_Order(Bridge originator) throws Exception {
            super(originator);
        }

        @Override
        protected void serving(Bridge serving) {
            served.countDown();
        }

        @Override
        protected void ordering() {
            ordered.countDown();
        }
    }

    public static class Phased_Request extends Text_Request {
        public Phased_Request() {
        }

        Phased_Request(Bridge originator, String text) throws Exception {
            super(originator, text);
        }

        /**
         * Each wait_for_next_phase here is paired with a continue_exchange from requesting(). The
         * reply is sent only after the second one.
         */
        @Override
        protected void serving(Bridge serving) throws Exception {
            wait_for_next_phase();
            serving.continue_exchange(uid);
            wait_for_next_phase();
            super.serving(serving);
        }

        @Override
        protected String requesting() throws Exception {
            // The requester moves first, so the serving side's first wait can end. The second
            // continue comes only after the server's own continue has arrived.
            originator.continue_exchange(uid);
            wait_for_next_phase();
            originator.continue_exchange(uid);
            return super.requesting();
        }
    }

    public static class Late_Request extends Request<String> {
        public Late_Request() {
        }

        Late_Request(Bridge originator) throws Exception {
            // The serving side sleeps 1500 ms, longer than the 1000 passed here, and the test that
            // uses it expects a cancellation.
            super(originator, 0, 1000);
        }

        @Override
        protected void serving(Bridge serving) throws Exception {
            Thread.sleep(1500);
            serving.continue_exchange(uid, "late".getBytes());
        }

        @Override
        protected String requesting() throws Exception {
            return new String(byte_array_queue.take());
        }
    }

    @Test
    void request_crosses_and_its_reply_comes_back() throws Exception {
        int port = next_port();
        host(port);
        Client client = client(port);
        assertEquals("heard: hello", ask(client.bridge, "hello"));
    }

    @Test
    void order_is_served_ordered_and_removed_on_both_sides() throws Exception {
        int port = next_port();
        Host host = host(port);
        Client client = client(port);
        // Both latches start at 2, one count per order sent in the loop below.
        Note_Order.served = new CountDownLatch(2);
        Note_Order.ordered = new CountDownLatch(2);
        for (int i = 0; i < 2; i++)
            client.bridge.issue_order(new Note_Order(client.bridge)).get(10, TimeUnit.SECONDS);
        assertTrue(Note_Order.served.await(10, TimeUnit.SECONDS));
        // Serving was awaited, but the ordering side's count is read without waiting, since each
        // issue_order future was already awaited above.
        assertEquals(0, Note_Order.ordered.getCount());
        Bridge served_by = host.connected_bridges.iterator().next();
        // Removal can lag behind completion, so both bridges are polled until their maps are
        // empty.
        wait_until(() -> exchanges(served_by).isEmpty() && exchanges(client.bridge).isEmpty());
    }

    private static Map<?, ?> exchanges(Bridge bridge) {
        try {
            // active_exchanges is private, so it is read by reflection. A rename turns into an
            // AssertionError here instead of a checked exception.
            Field field = Bridge.class.getDeclaredField("active_exchanges");
            field.setAccessible(true);
            return (Map<?, ?>) field.get(bridge);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void exchange_alternates_phases_before_its_answer() throws Exception {
        int port = next_port();
        host(port);
        Client client = client(port);
        Future<String> answer = client.bridge.issue_request(new Phased_Request(client.bridge, "phases"));
        assertEquals("heard: phases", answer.get(10, TimeUnit.SECONDS));
    }

    @Test
    void request_timeout_cancels_a_late_request_and_the_bridge_goes_on() throws Exception {
        int port = next_port();
        host(port);
        Client client = client(port);
        Future<String> answer = client.bridge.issue_request(new Late_Request(client.bridge));
        // The 5 second wait is only an upper bound; the request's own limit cancels it first.
        assertThrows(CancellationException.class, () -> answer.get(5, TimeUnit.SECONDS));
        // Lets the late reply, sent about 1500 ms after the request, arrive before the next ask,
        // so the bridge is shown to survive it.
        Thread.sleep(1000);
        assertEquals("heard: still", ask(client.bridge, "still"));
    }
}
