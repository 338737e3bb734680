/*
 * Holds what a bridge host shares: the running flag, the set of connected bridges and the worker
 * pools handed to bridges. run() sets running once and starts a heartbeat thread that sends an
 * order to each connected bridge every 30 seconds. Subclasses supply get_bridge to turn a socket
 * into a Bridge. The issue methods send an order or request to each bridge, and a failure sends
 * that bridge into its disconnect handling. shutdown() clears running first, which lets the
 * heartbeat and reconnect loops exit.
 */
package jbridge.anchor.platform;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import jbridge.Bridge;
import jbridge.Side;
import jbridge.anchor.Bridge_Manager;
import jbridge.exchange.order.Order;
import jbridge.exchange.order.Order_Factory;
import jbridge.exchange.request.Request;
import jbridge.exchange.request.Request_Factory;
import jbridge.heart_beating.Heartbeat_Factory;

import logging.Logger;

import misc.structs.Pair;

abstract class Platform implements Bridge_Manager {
    public final AtomicBoolean running = new AtomicBoolean(false);

    private final ExecutorService exchange_workers;

    @Override
    public ExecutorService exchange_worker_pool() {
        return exchange_workers;
    }

    /**
     * A concurrent set, because the accept loop, the heartbeat thread and disconnect handling
     * touch it from different threads.
     */
    public Set<Bridge> connected_bridges = ConcurrentHashMap.newKeySet();

    protected Thread heartbeat_thread = new Thread(() -> {
        final int HEARTBEATING_INTERVAL_SEC = 30;
        Heartbeat_Factory hbf = new Heartbeat_Factory();
        while (running.get()) {
            try {
                // If shutdown interrupts this sleep, the exception is only logged, and one more
                // heartbeat round goes out before the loop sees that running is false.
                Thread.sleep(HEARTBEATING_INTERVAL_SEC * 1000L);
            } catch (InterruptedException e) {
                Logger.add_log(e);
            }
            issue_orders(hbf);
        }
    });

    public Platform(ExecutorService exchange_workers) {
        this.exchange_workers = exchange_workers;
        // A daemon thread, so a sleeping heartbeat thread cannot keep the JVM alive.
        heartbeat_thread.setDaemon(true);
    }

    @Override
    public ExecutorService heartbeat_worker_pool() {
        return heartbeat_worker;
    }

    private final ExecutorService heartbeat_worker = Executors.newSingleThreadExecutor();

    @Override
    public ExecutorService timeout_worker_pool() {
        return timeout_worker;
    }

    private final ExecutorService timeout_worker = Executors.newSingleThreadExecutor();

    @Override
    public void event_disconnected(Bridge bridge) {
        // A host-side bridge is dropped for good. A client-side bridge retries reconnect every 5
        // seconds until it succeeds or the platform stops, then restarts its thread only if it
        // reports connected.
        if (bridge.side == Side.Host) {
            bridge.shut_down();
            shut_down(bridge);
        }
        else if (bridge.side == Side.Client) {
            do {
                try {
                    Thread.sleep(5 * 1000);
                }catch (InterruptedException e) {
                    Logger.add_log(e);
                }
            } while(running.get() && !bridge.reconnect());
            if (bridge.connected.get())
                bridge.start_thread();
        }
    }

    @Override
    public void shut_down(Bridge bridge) {
        connected_bridges.remove(bridge);
    }

    /**
     * Returns pairs only for bridges whose order was both built and issued; an exception from
     * either step marks that bridge disconnected and leaves it out. With three bridges, one
     * excluded and one throwing, the result holds one pair.
     */
    public Set<Pair<Order, Future>> issue_orders_exclude(Order_Factory factory, Set<Bridge> exclude) {
        Set<Pair<Order, Future>> orders = new HashSet<>();
        connected_bridges.stream().filter(cb -> !(exclude.contains(cb))).forEach(cb -> {
            try {
                var order = factory.get_order(cb);
                var future = cb.issue_order(order);
                orders.add(new Pair(order, future));
            } catch (Exception e) {
                cb.event_disconnected();
                Logger.add_log(e);
            }
        });
        return orders;
    }

    public void issue_orders(Order_Factory factory) {
        issue_orders_exclude(factory, new HashSet<>());
    }

    public <T>Set<Pair<Request<T>, Future<T>>> issue_requests_exclude(Request_Factory <T> factory, Set<Bridge> exclude) {
        Set<Pair<Request<T>, Future<T>>> requests = new HashSet<>();
        connected_bridges.stream().filter(cb -> !(exclude.contains(cb))).forEach(cb -> {
            try {
                var request = factory.getRequest(cb);
                requests.add(new Pair(request, cb.issue_request(request)));
            } catch (Exception e) {
                cb.event_disconnected();
                Logger.add_log(e);
            }
        });
        return requests;
    }

    public <T>Set<Pair<Request<T>, Future<T>>> issue_requests(Request_Factory <T> factory) {
        return issue_requests_exclude(factory, new HashSet<>());
    }

    /**
     * Synchronized so that two concurrent calls cannot both pass the duplicate check for the same
     * peer. Peers are matched by raw IP bytes only, so a second connection from the same host on
     * another port is logged and gets no bridge.
     */
    public synchronized void build_bridge_to(final Socket socket) throws IOException {
        final InetSocketAddress address = (InetSocketAddress) socket.getRemoteSocketAddress();
        final byte[] address_new = address.getAddress().getAddress();
        if (!connected_bridges.stream().anyMatch(cb -> {
            final byte[] address_connected = cb.address.getAddress().getAddress();
            return Arrays.equals(address_new, address_connected);
        })) {
            Bridge nb = get_bridge(socket);
            connected_bridges.add(nb);
        } else {
            Logger.add_log("Connection already established: " + address.getAddress().toString());
        }
    }

    /**
     * running is cleared first so that the heartbeat loop and any reconnect loop stop instead of
     * retrying.
     */
    public void shutdown() {
        running.set(false);
        heartbeat_thread.interrupt();
        exchange_workers.shutdownNow();
        heartbeat_worker.shutdownNow();
        timeout_worker.shutdownNow();
        connected_bridges.forEach(Bridge::shut_down);
    }

    protected abstract Bridge get_bridge(Socket socket) throws IOException;

    @Override
    public void run() {
        // The check and set happen under the lock, so a second run() throws instead of starting
        // the heartbeat thread again.
        synchronized (this) {
            if (running.get()) {
                throw new UnsupportedOperationException("Platform already running");
            }
            else {
                running.set(true);
            }
        }
        heartbeat_thread.start();
    }


}
