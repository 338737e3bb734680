/*
 * Entrance that serves one client at a time on a listening port: a background thread accepts a
 * socket and builds its bridge, and after a disconnect the old bridge and worker are replaced and
 * accepting restarts.
 */
package JBridge.Anchor.Entrance;

import JBridge.Bridge;

import Logging.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

public abstract class OpenEntrance extends Entrance{
    private ServerSocket server_socket;

    public OpenEntrance(int port) throws IOException {
        server_socket = new ServerSocket(port);
        accept_client();
    }

    @Override
    public void eventDisconnected(Bridge bridge) {
        bridge.shutdown();

        worker.shutdownNow();

        // The old executor was shut down and takes no new tasks, so a fresh one is made.
        worker = Executors.newSingleThreadExecutor();

        accept_client();
    }

    private void accept_client(){
        // Runs on its own thread so callers don't block; it stops once a bridge is built or
        // running is false, and failures are logged before the next accept.
        new Thread(() -> {
            while(running.get()){
                try {
                    Socket client = server_socket.accept();
                    try {
                        bridge = getBridge(client);
                    } catch (IOException e) {
                        client.close();
                        throw e;
                    }
                    break;
                } catch (IOException e) {
                    Logger.addLog(e);
                }
            }
        }).start();
    }

    @Override
    public void shutdown(Bridge bridge) {
        running.set(false);

        bridge.shutdown();

        try {
            server_socket.close();
        } catch (IOException e) {
            Logger.addLog(e);
        }

        worker.shutdownNow();
    }

    @Override
    public void run() {
        synchronized (this) {
            if(running.get()) throw new UnsupportedOperationException("Platform already running");
            running.set(true);
        }
        accept_client();
        heartbeating();
    }
}
