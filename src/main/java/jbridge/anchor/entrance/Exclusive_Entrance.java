/*
 * Manager for a single outgoing connection that, after a drop, retries every five seconds until it
 * reconnects or stops running.
 */
package jbridge.anchor.entrance;

import java.io.IOException;
import java.net.Socket;

import jbridge.Bridge;

import logging.Logger;

public abstract class Exclusive_Entrance extends Entrance {

    public Exclusive_Entrance(Socket host) throws IOException {
        bridge = get_bridge(host);
    }

    @Override
    public void event_disconnected(Bridge bridge) {
        // Runs on the bridge's disconnect thread; the reader thread is restarted only if reconnect
        // succeeded.
        while (true) {
            try {Thread.sleep(5000);} catch (InterruptedException e) {Logger.add_log(e);}
            if (!running.get() || bridge.reconnect())
                break;
        }
        if (bridge.connected.get())
            bridge.start_thread();
    }

    @Override
    public void shut_down(Bridge bridge) {
        running.set(false);
        bridge.shut_down();
        shut_down_workers();
    }

    @Override
    public void run() {
        // Checking and setting under the lock lets run start only once; the caller then stays in
        // the heartbeat loop.
        synchronized (this) {
            if (running.get())
                throw new UnsupportedOperationException("Platform already running");
            running.set(true);
        }
        heartbeat_loop();
    }
}
