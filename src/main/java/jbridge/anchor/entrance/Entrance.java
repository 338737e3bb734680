/*
 * Shared base for managers holding one Bridge: three single-thread executors keep exchange work,
 * timeout watchers and heartbeats apart, and a loop sends a Heartbeat order every 30 seconds while
 * running. A failure issuing the heartbeat is treated as a disconnect.
 */
package jbridge.anchor.entrance;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import jbridge.Bridge;
import jbridge.anchor.Bridge_Manager;
import jbridge.heart_beating.Heartbeat;

import logging.Logger;

abstract class Entrance implements Bridge_Manager {
    private static int HEARTBEATING_INTERVAL_SEC = 30;

    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Volatile because it may be replaced on another thread while the heartbeat loop reads it.
     */
    public volatile Bridge bridge;

    public abstract Bridge get_bridge(Socket socket) throws IOException;

    @Override
    public ExecutorService timeout_worker_pool() {
        return timeout_worker;
    }

    private final ExecutorService timeout_worker = Executors.newSingleThreadExecutor();

    @Override
    public ExecutorService heartbeat_worker_pool() {
        return heartbeat_worker;
    }

    private final ExecutorService heartbeat_worker = Executors.newSingleThreadExecutor();

    @Override
    public ExecutorService exchange_worker_pool() {
        return exchange_worker;
    }

    protected ExecutorService exchange_worker = Executors.newSingleThreadExecutor();

    /**
     * shutdownNow interrupts running tasks and discards queued ones, so pending exchanges and
     * watchers are abandoned.
     */
    protected void shut_down_workers() {
        exchange_worker.shutdownNow();
        timeout_worker.shutdownNow();
        heartbeat_worker.shutdownNow();
    }

    protected void heartbeat_loop() {
        while (running.get()) {
            try {
                Thread.sleep(1000 * HEARTBEATING_INTERVAL_SEC);
            } catch (InterruptedException e) {
                Logger.add_log(e);
            }
            // Heartbeats go out only while connected; during a reconnect the loop just waits.
            if (bridge != null && bridge.connected.get()) {
                try {
                    Heartbeat hb = new Heartbeat(bridge);
                    bridge.issue_order(hb);
                } catch (Exception e) {
                    bridge.event_disconnected();
                    Logger.add_log(e);
                }
            }
        }
    }

}
