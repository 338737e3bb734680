/*
 * Entrance bound to the one socket given at construction: run starts heartbeating at most once
 * while running is set, a disconnect keeps retrying the same bridge, and shutdown clears running
 * before stopping the bridge and worker.
 */
package JBridge.Anchor.Entrance;

import JBridge.Bridge;

import Logging.Logger;

import java.io.IOException;
import java.net.Socket;

public abstract class ExclusiveEntrance extends Entrance{

    public ExclusiveEntrance(Socket host) throws IOException {
        bridge = getBridge(host);
    }

    @Override
    public void eventDisconnected(Bridge bridge) {
        // Sleeps before every attempt, so the first reconnect comes five seconds after the
        // disconnect; an interrupt is only logged and the loop goes on.
        do{
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Logger.addLog(e);
            }
        }while(running.get() && !bridge.reconnect());

        if(running.get()) bridge.startBT();
    }

    @Override
    public void shutdown(Bridge bridge) {
        running.set(false);

        bridge.shutdown();

        worker.shutdownNow();
    }

    @Override
    public void run() {
        synchronized (this) {
            if(running.get()) throw new UnsupportedOperationException("Platform already running");
            running.set(true);
        }

        heartbeating();
    }

}
