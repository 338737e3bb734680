/*
 * After the base run, blocks the calling thread accepting sockets on the given port while running,
 * adding each client's bridge to the shared clientBridges collection.
 */
package JBridge.Anchor.Platform;

import JBridge.Bridge;

import Logging.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

/**
 * Platform that accepts incoming connections on a server socket and keeps a bridge for each client.
 */
public abstract class OpenPlatform extends Platform{
    private ServerSocket server_socket;
    public OpenPlatform(ExecutorService workers, int port) throws IOException {
        super(workers);

        server_socket = new ServerSocket(port);
    }

    @Override
    public void run() {
        super.run();
        while(running.get()){
            try {
                Socket client = this.server_socket.accept();
                // A client whose bridge cannot be built is logged and its socket closed, so the
                // loop carries on serving other clients.
                try {
                    Bridge b = getBridge(client);
                    clientBridges.add(b);
                } catch (IOException e) {
                    Logger.addLog(e);
                    client.close();
                }
            } catch (IOException e1) {
                Logger.addLog(e1);
            }
        }
    }
}
