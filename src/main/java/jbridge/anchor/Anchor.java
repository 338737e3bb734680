/*
 * Runnable contract that supplies executors for work, timeouts and outgoing heartbeats, plus
 * callbacks for a bridge disconnecting or shutting down.
 */
package jbridge.anchor;

import jbridge.Bridge;

import java.util.concurrent.ExecutorService;

public interface Anchor extends Runnable{
    ExecutorService workers(); //call this to use worker threads
    ExecutorService timeouter();
    ExecutorService outgoinHeartbeater();
    void eventDisconnected(Bridge bridge);
    void shutdown(Bridge bridge);
}
