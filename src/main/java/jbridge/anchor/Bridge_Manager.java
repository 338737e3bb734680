/*
 * Owner of a Bridge: supplies its worker pools and receives its disconnect and shutdown callbacks.
 */
package jbridge.anchor;

import java.util.concurrent.ExecutorService;

import jbridge.Bridge;

public interface Bridge_Manager extends Runnable {
    ExecutorService exchange_worker_pool();

    ExecutorService timeout_worker_pool();

    ExecutorService heartbeat_worker_pool();

    void event_disconnected(Bridge bridge);

    void shut_down(Bridge bridge);

}
