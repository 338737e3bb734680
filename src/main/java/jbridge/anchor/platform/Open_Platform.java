/*
 * Listens on a fixed TCP port after the base run() has started heartbeats, and turns each accepted
 * socket into a bridge in the shared connected set. shutdown() closes the listener so that the
 * accept loop ends.
 */
package jbridge.anchor.platform;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

import jbridge.Bridge;

import logging.Logger;

abstract public class Open_Platform extends Platform {
    private ServerSocket server_socket;

    public Open_Platform(ExecutorService workers, int port) throws IOException {
        super(workers);
        server_socket = new ServerSocket(port);
    }

    @Override
    public void run() {
        super.run();
        // After shutdown closes the socket, accept throws; that exception is logged and this check
        // then ends the loop.
        while (running.get() && !server_socket.isClosed()) {
            Socket client;
            try {
                client = server_socket.accept();
                try {
                    Bridge b = get_bridge(client);
                    connected_bridges.add(b);
                } catch (IOException e) {
                    Logger.add_log(e);
                    // The socket is closed here because no bridge was built for it.
                    client.close();
                }
            } catch (IOException e) {
                Logger.add_log(e);
            }
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        try {
            server_socket.close();
        } catch (IOException e) {
            Logger.add_log(e);
        }
    }
}
