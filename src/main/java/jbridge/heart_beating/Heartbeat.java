/*
 * Order that probes a link. The serving side continues the exchange by uid, while the ordering
 * side waits for that next phase. An I/O failure or a timeout marks the respective bridge
 * disconnected.
 */
package jbridge.heart_beating;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jbridge.Bridge;
import jbridge.exchange.order.Order;

import logging.Logger;

@SuppressWarnings("serial")
public class Heartbeat extends Order{
    
    public Heartbeat(){
        super();
    }
    
    public Heartbeat(Bridge bridge)throws Exception{
        super(bridge, 0, 30000);
    }
    
    @Override
    protected void serving(Bridge serving){
        
        try {
            // A failed continuation is taken as a lost connection on the serving bridge.
            serving.continue_exchange(uid);
        } catch (IOException ex) {
            
            Logger.add_log(ex);
            
            serving.event_disconnected();
        }
    }
    @Override
    protected void ordering(){
        
        try {
            wait_for_next_phase(get_order_timeout_millis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException | TimeoutException ex) {
            
            Logger.add_log("Heartbeat ordering timeout: "+uid,ex);
            
            originator.event_disconnected();
        }
    }
}
