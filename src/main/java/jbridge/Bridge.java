/*
 * Carries one socket connection between two peers, with a daemon reader thread that decodes
 * int-tagged frames and routes them to exchanges kept in a map keyed by int uid. Outgoing frames
 * are written while holding the output stream's lock, so frames from different threads never
 * interleave. Requests and orders are registered before their frame is sent, then their local work
 * goes to the manager's pools with a watcher that cancels overruns. Disconnect and shutdown run
 * once, on their own thread, then hand control to the Bridge_Manager.
 */
package jbridge;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import jbridge.anchor.Bridge_Manager;
import jbridge.exchange.Exchange;
import jbridge.exchange.UID_Placeholder;
import jbridge.exchange.order.Order;
import jbridge.exchange.request.Request;
import jbridge.heart_beating.Heartbeat;

import logging.Logger;

public class Bridge implements Runnable {

    public final AtomicBoolean connected = new AtomicBoolean(false);
    public final Side side;
    public final InetSocketAddress address;
    public final Bridge_Manager manager;
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;
    private Thread thread;

    public Bridge(Bridge_Manager manager, Socket socket) throws IOException {
        Logger.add_log("instantiating: " + this.getClass().getName());
        this.manager = manager;
        this.address = (InetSocketAddress) socket.getRemoteSocketAddress();
        this.socket = socket;
        // Ports above 49151 are the dynamic range used for outgoing connections, so a local port
        // of 52000 gives Client while a listening port of 8080 gives Host.
        side = socket.getLocalPort() > 49151 ? Side.Client : Side.Host;
        io_streams();
        start_thread();
        Logger.add_log("instantiated: " + this.getClass().getName());
    }

    private void io_streams() throws IOException {
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());
        // Setting connected here lets reconnect reuse this setup; run refuses to start while the
        // flag is false.
        connected.set(true);
    }

    protected void reconnected_message() {
        Logger.add_log("Reconnected");
    }

    /**
     * Opens a fresh socket and streams to the remembered peer address; the caller must restart the
     * reader thread, and a failed connect is logged and returns false.
     */
    public boolean reconnect() {
        try {
            socket = new Socket();
            socket.connect(address);
            io_streams();
            connected.set(true);
            reconnected_message();
            return true;
        } catch (IOException e) {
            Logger.add_log(e);
        }
        return false;
    }

    protected void shutdown_message() {
        Logger.add_log("Shutdown");
    }

    public void shut_down() {
        // The compare-and-set lets only the first shut_down or event_disconnected call proceed,
        // and the new thread lets a caller on the reader thread return at once.
        new Thread(() -> {
            if (!connected.compareAndSet(true, false))
                return;
            shutdown_message();
            interrupt_thread();
            // Closing the socket is what ends a blocked readInt, since an interrupt alone does not
            // unblock socket reads; the reader's own event_disconnected call then finds connected
            // already false and stops.
            try {
                socket.close();
            } catch (IOException e) {
                Logger.add_log(e);
            }
            manager.shut_down(this);
        }).start();
    }

    protected void eventDisconnectedMessage() {
        Logger.add_log("Disconnected!");
    }

    public void event_disconnected() {
        new Thread(() -> {
            if (!connected.compareAndSet(true, false))
                return;
            eventDisconnectedMessage();
            interrupt_thread();
            try {
                socket.close();
            } catch (IOException e) {
                Logger.add_log(e);
            }
            manager.event_disconnected(this);
        }).start();
    }

    /**
     * Filled only by the reader thread when a UID_generated frame arrives, and drained by
     * request_uid.
     */
    private final BlockingQueue<Integer> uid_queue = new LinkedBlockingDeque<>();

    /**
     * Asks the peer for a uid unused on its side and waits up to 30 seconds; since the reader
     * thread queues the answer, calling this from that thread always times out.
     */
    public int request_uid() throws Exception {
        int TIMEOUT_UID_GENERATION = 30;
        synchronized (output) {
            Logger.add_log("requesting uid");
            output.writeInt(Header.UID_request.ordinal());
            output.flush();
        }
        Integer uid = uid_queue.poll(TIMEOUT_UID_GENERATION, TimeUnit.SECONDS);
        if (uid == null)
            throw new TimeoutException("no uid within " + TIMEOUT_UID_GENERATION + " s");
        return uid;
    }

    private synchronized int generate_uid() {
        int uid;
        // Draws random ints until one is free in the local map; the Host side negates each draw
        // before the check.
        do uid = ThreadLocalRandom.current().nextInt() * (side == Side.Client ? 1 : -1);
        while (active_exchanges.containsKey(uid));
        // The placeholder reserves the uid until the peer's exchange with it arrives; add_exchange
        // lets only a placeholder be replaced.
        add_exchange(new UID_Placeholder(this, uid));
        return uid;
    }

    public void send_uid(int uid) throws IOException {
        synchronized (output) {
            Logger.add_log("sending generated uid: " + uid);
            output.writeInt(Header.UID_generated.ordinal());
            output.writeInt(uid);
            output.flush();
        }
    }

    public void continue_exchange(int uid, byte[] data) throws IOException {
        synchronized (output) {
            Logger.add_log("sending" + Header.Resume_with_data.toString() + ": " + uid);
            output.writeInt(Header.Resume_with_data.ordinal());
            output.writeInt(uid);
            output.writeInt(data.length);
            output.write(data);
            output.flush();
        }
    }

    public void continue_exchange(int uid) throws IOException {
        synchronized (output) {
            Logger.add_log("sending" + Header.Resume.toString() + ": " + uid);
            output.writeInt(Header.Resume.ordinal());
            output.writeInt(uid);
            output.flush();
        }
    }

    /**
     * Registering before writing the frame means a quick Resume for this uid already finds the
     * order.
     */
    public Future issue_order(Order order) throws IOException {
        add_exchange(order);
        synchronized (output) {
            Logger.add_log("issueing request (order): " + order.uid + " " + order.getClass().getName());
            output.writeInt(Header.Request.ordinal());
            byte[] r_bytes = Request.toBytes(order);
            output.writeInt(r_bytes.length);
            output.write(r_bytes);
            output.flush();
        }
        // Heartbeat orders use their own pool and get no timeout watcher, so they never queue
        // behind exchange work.
        if (order instanceof Heartbeat)
            return manager.heartbeat_worker_pool().submit(order.generate_order());
        else {
            Future f = manager.exchange_worker_pool().submit(order.generate_order());
            submit_timeout(f, order, order.get_order_timeout_millis());
            return f;
        }
    }

    /**
     * Zero means no limit; otherwise the watcher waits for the exchange to report its start, then
     * waits only for the time left.
     */
    private void submit_timeout(Future f, Exchange ex, long timeout_millis) {
        if (timeout_millis == 0) return;
        manager.timeout_worker_pool().execute(() -> {
            try {
                ex.startedLatch.await();
                long time_passed_since_start = System.currentTimeMillis() - ex.started_time.get();
                // For example a 5000 ms limit with 1200 ms passed waits 3800 ms more; with 6000 ms
                // passed it clamps to 0 and get fails at once unless the work is done.
                long timeout_remaining = timeout_millis - time_passed_since_start;
                timeout_remaining = timeout_remaining < 0 ? 0 : timeout_remaining;
                f.get(timeout_remaining, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Logger.add_log("Future timed out - interrupting: " + ex.getClass().getName() + " " + ex.uid, e);
                ex.terminate_phaser();
                f.cancel(true);
            }
        });
    }

    public <T> Future<T> issue_request(Request<T> request) throws IOException {
        add_exchange(request);
        synchronized (output) {
            output.writeInt(Header.Request.ordinal());
            byte[] r_bytes = Request.toBytes(request);
            Logger.add_log("issueing request: " + request.uid + " " + request.getClass().getName());
            output.writeInt(r_bytes.length);
            output.write(r_bytes);
            output.flush();
        }
        Future<T> future = manager.exchange_worker_pool().submit(request.generate_request());
        submit_timeout(future, request, request.getRequest_timeout_millis());
        return future;
    }

    private Map<Integer, Exchange> active_exchanges = new ConcurrentHashMap<>();

    /**
     * The uid must be present, since the lookup result is dereferenced for logging before removal.
     */
    public void remove_exchange(int uid) {
        Exchange ex = active_exchanges.get(uid);
        Logger.add_log("removing exchange: " + uid + " " + ex.getClass().getName());
        active_exchanges.remove(uid);
    }

    /**
     * A duplicate uid is rejected unless the existing entry is a placeholder, which is then
     * overwritten.
     */
    private void add_exchange(Exchange exchange) {
        Logger.add_log("adding exchange: " + exchange.uid + " " + exchange.getClass().getName());
        if (active_exchanges.containsKey(exchange.uid)) {
            Exchange existing = active_exchanges.get(exchange.uid);
            if (existing instanceof UID_Placeholder == false)
                throw new UnsupportedOperationException("jbridge.Request.Request with uid already exists!");
        }
        active_exchanges.put(exchange.uid, exchange);
    }

    public void start_thread() {
        Logger.log_calling_method();
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    protected void interrupt_thread() {
        Logger.log_calling_method();
        connected.set(false);
        thread.interrupt();
    }

    protected void event_running_message() {
        Logger.log_calling_method();
    }

    @Override
    public void run() {
        // Runs on the thread from start_thread and refuses a bridge whose streams are not open.
        if (!connected.get()) throw new UnsupportedOperationException("Bridge not connected");
        try {
            event_running_message();
            while (connected.get()) {
                handle();
            }
        } catch (IOException | InterruptedException e) {
            Logger.add_log(e);
            event_disconnected();
        }
    }

    private void handle() throws IOException, InterruptedException {
        // Each frame starts with a Header ordinal; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        Header header = Header.values()[input.readInt()];
        switch (header) {
            case Request:
                byte[] r_bytes = new byte[input.readInt()];
                input.readFully(r_bytes);
                Exchange request = (Exchange) Exchange.fromBytes(r_bytes);
                Logger.add_log("handeling " + header.toString() + ": " + request.uid + " " + request.getClass().getName());
                add_exchange(request);
                // Incoming heartbeats are served inline on the reader thread, so no further frames
                // are read until the service returns.
                if (request instanceof Heartbeat) {
                    request.generate_service(this).run();
                } else {
                    submit_timeout(manager.exchange_worker_pool().submit(request.generate_service(this)),
                                   request,
                                   request.getService_timeout_millis());
                }
                break;

            case UID_request:
                send_uid(generate_uid());
                break;
            case UID_generated:
                int uid = input.readInt();
                Logger.add_log("handeling " + header.toString() + ": " + uid);
                uid_queue.put(uid);
                break;
            case Resume_with_data:
                uid = input.readInt();
                // The payload is read before the lookup so the stream stays aligned on the next
                // frame even when the uid is unknown.
                byte[] data = new byte[input.readInt()];
                input.readFully(data);
                Exchange exchange = active_exchanges.get(uid);
                // Frames for uids no longer in the map are dropped silently.
                if (exchange == null)
                    break;
                Logger.add_log("handeling " + header.toString() + ": " + uid + " " + exchange.getClass().getName());
                exchange.go_next_phase(data);
                break;
            case Resume:
                uid = input.readInt();
                exchange = active_exchanges.get(uid);
                if (exchange == null)
                    break;
                Logger.add_log("handeling " + header.toString() + ": " + uid + " " + exchange.getClass().getName());
                exchange.go_next_phase();
                break;
        }
    }
}
