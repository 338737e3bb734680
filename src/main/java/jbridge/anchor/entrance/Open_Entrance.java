/*
 * Manager that listens on a port and serves one client at a time: an accept thread builds a Bridge
 * for the first connection and stops, and after a disconnect accepting resumes with a fresh
 * exchange executor.
 */
package jbridge.anchor.entrance;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import jbridge.Bridge;

import logging.Logger;

public abstract class Open_Entrance extends Entrance {

    private ServerSocket server_socket;

    public Open_Entrance(int port) throws IOException {
        server_socket = new ServerSocket(port);
        accept_client_thread();
    }

    @Override
    public void event_disconnected(Bridge bridge) {
        bridge.shut_down();
        exchange_worker.shutdownNow();
        // Queued service tasks for the lost client are dropped with the old executor rather than
        // run for the next client.
        exchange_worker = Executors.newSingleThreadExecutor();
        accept_client_thread();
    }

    private void accept_client_thread() {
        new Thread(() -> {
            while (running.get()) {
                try {
                    Socket client = server_socket.accept();
                    try {
                        bridge = get_bridge(client);
                    } catch (IOException e) {
                        // A socket whose Bridge could not be built is closed, then the error is
                        // logged and accepting continues.
                        client.close();
                        throw e;
                    }
                    break;
                } catch (IOException e) {
                    Logger.add_log(e);
                }
            }
        }).start();
    }

    @Override
    public void shut_down(Bridge bridge) {
        running.set(false);
        bridge.shut_down();
        try {
            // Closing the server socket makes a blocked accept throw, and the loop then exits
            // since running is false.
            server_socket.close();
        } catch (IOException e) {
            Logger.add_log(e);
        }
        shut_down_workers();
    }

    @Override
    public void run() {
        synchronized (this) {
            if (running.get())
                throw new UnsupportedOperationException("Platform already running");
            running.set(true);
        }
        accept_client_thread();
        heartbeat_loop();
    }
}
