/*
 * Runs a host and a client in one process over a localhost TCP port and trades text requests
 * between them. Text_Request carries a string, and its serving side answers with "heard: " plus
 * that text as UTF-8 bytes. The issuing side's requesting() turns the reply it takes from the
 * queue back into the request's result. Host and Client each wrap every socket in a plain Bridge,
 * and start() runs them on daemon threads. main needs the host's registry to hold the client's
 * bridge before the host can broadcast, so it polls for that between the two phases.
 */
package example;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import jbridge.Bridge;
import jbridge.anchor.entrance.Exclusive_Entrance;
import jbridge.anchor.platform.Open_Platform;
import jbridge.exchange.request.Request;
import jbridge.exchange.request.Request_Factory;

/**
 * A host listening on a localhost port and a client connected to it: the client sends each
 * command-line word across the bridge, then the host asks all its clients once.
 */
public class Example {

    /**
     * A request whose result is a String. The only state it adds to Request is text, which travels
     * inside the serialised request.
     */
    public static class Text_Request extends Request<String> {
        public String text;

        /**
         * Leaves text null; readExternal fills it from the stream.
         */
        public Text_Request() {
        }

        public Text_Request(Bridge originator, String text) throws Exception {
            super(originator);
            this.text = text;
        }

        @Override
        public void writeExternal(ObjectOutput object_output) throws IOException {
            // The superclass fields are written first and text last, and readExternal reads them
            // back in that same order. Swapping either pair would misread the stream.
            super.writeExternal(object_output);
            object_output.writeUTF(text);
        }

        @Override
        public void readExternal(ObjectInput object_input) throws IOException, ClassNotFoundException {
            super.readExternal(object_input);
            text = object_input.readUTF();
        }

        @Override
        protected void serving(Bridge serving) throws Exception {
            // The reply for "hi" is the UTF-8 bytes of "heard: hi", sent under this exchange's uid
            // so that the issuing side can match it.
            serving.continue_exchange(uid, ("heard: " + text).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        protected String requesting() throws Exception {
            // take() blocks until the serving side's reply bytes reach this exchange's queue. The
            // same charset is used on both ends, so non-ASCII words survive the round trip.
            return new String(byte_array_queue.take(), StandardCharsets.UTF_8);
        }
    }

    public static class Host extends Open_Platform {
        public Host(int port) throws IOException {
            // A cached pool grows a thread when no idle one is free, so several connected bridges
            // can be handled at once.
            super(Executors.newCachedThreadPool(), port);
        }

        @Override
        protected Bridge get_bridge(Socket socket) throws IOException {
            return new Bridge(this, socket);
        }
    }

    public static class Client extends Exclusive_Entrance {
        public Client(Socket host) throws IOException {
            super(host);
        }

        @Override
        public Bridge get_bridge(Socket socket) throws IOException {
            return new Bridge(this, socket);
        }
    }

    /**
     * Returns the same runnable, typed as given, so the caller can keep using it after starting
     * it. Daemon threads do not keep the JVM alive.
     */
    public static <T extends Runnable> T start(T runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return runnable;
    }

    public static void main(String[] args) throws Exception {
        // The system property "port" overrides the default, for example -Dport=50000. Otherwise
        // 45871 is used.
        int port = Integer.getInteger("port", 45871);
        Host host = start(new Host(port));
        Client client = start(new Client(new Socket("localhost", port)));
        for (String word : args)
            System.out.println("client asked \"" + word + "\", "
                               + client.bridge.issue_request(new Text_Request(client.bridge, word)).get());
        // The client's socket can be connected before the host has registered its bridge, so the
        // host is polled every 100 ms until the bridge appears.
        while (host.connected_bridges.isEmpty())
            Thread.sleep(100);
        // Builds one request per target bridge. Each pair returned holds the request in first and
        // its future in second.
        Request_Factory<String> factory = bridge -> new Text_Request(bridge, "anyone there?");
        for (var pair : host.issue_requests(factory))
            System.out.println("host asked \"" + ((Text_Request) pair.first).text + "\", " + pair.second.get());
        // The client is shut down before the host, and System.exit then ends the process even if
        // pool threads are still alive.
        client.shut_down(client.bridge);
        host.shutdown();
        System.exit(0);
    }
}
