package jbridge.Heartbeating;

import jbridge.Bridge;
import jbridge.exchange.order.Order;
import jbridge.exchange.order.OrderFactory;
import jbridge.heart_beating.Heartbeat;

public class HeartbeatFactory implements OrderFactory {
    /**
     * Constructs an order for use attached to a bridge.
     *
     * @param bridgeSide
     * @return
     * @throws Exception Any exception prevents attaching the order to the bridge.
     */
    @Override
    public Order getOrder(Bridge bridgeSide) throws Exception {
        // Each call builds a new Heartbeat with a 30 second order timeout and zero service
        // timeout.
        return new Heartbeat(bridgeSide);
    }
}
