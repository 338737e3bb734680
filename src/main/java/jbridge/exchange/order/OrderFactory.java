package jbridge.exchange.order;

import jbridge.Bridge;

/**
 * Each Order returned can generate its Runnable only once.
 */
public interface OrderFactory {
    /**
     * Constructs an order for use attached to a bridge.
     * @param bridgeSide
     * @return The constructed object.
     * @throws Exception Any exception prevents attaching the order to the bridge.
     */
    Order getOrder(Bridge bridgeSide) throws Exception;
}
