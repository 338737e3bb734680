/*
 * Runs the base platform, then blocks the calling thread until the heartbeat thread ends, without
 * opening any listening socket.
 */
package jbridge.anchor.platform;

import java.util.concurrent.ThreadPoolExecutor;

import logging.Logger;

public abstract class Exclusive_Platform extends Platform {
    public Exclusive_Platform(ThreadPoolExecutor workers) {
        super(workers);
    }

    @Override
    public void run() {
        super.run();
        try {
            // The heartbeat loop ends only once running is false, so this join keeps run() open
            // until shutdown.
            heartbeat_thread.join();
        } catch (InterruptedException e) {
            Logger.add_log(e);
        }
    }
}
