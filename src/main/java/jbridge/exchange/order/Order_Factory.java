/*
 * Makes the order to send to a given bridge; Platform calls it per bridge.
 */
package jbridge.exchange.order;

import jbridge.Bridge;

public interface Order_Factory {
    Order get_order(Bridge b) throws Exception;
}
