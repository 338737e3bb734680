/*
 * Order_Factory that produces a new Heartbeat bound to the given bridge on every call.
 */
package jbridge.heart_beating;

import jbridge.Bridge;
import jbridge.exchange.order.Order;
import jbridge.exchange.order.Order_Factory;

public class Heartbeat_Factory implements Order_Factory{
    
    @Override
    public Order get_order(Bridge bridge)throws Exception{
        return new Heartbeat(bridge);
    }
}
