/*
 * A heartbeat order: the serving side sends the order's uid back over its bridge, while the
 * ordering side waits for that phase within the order timeout. A failed send, an expired wait or
 * an interrupted wait marks that side's bridge disconnected.
 */
package JBridge.Heartbeating;

import JBridge.Bridge;
import JBridge.Exchange.Order.Order;

import Logging.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Heartbeat extends Order {
    public Heartbeat() {
    }

    public Heartbeat(Bridge originator) throws Exception {
        super(originator, 0, 30000);
    }

    @Override
    protected void serving(Bridge serving) {
        try {
            serving.pass(uid);
        } catch (IOException e) {
            Logger.addLog(e);
            serving.eventDisconnected();
        }
    }

    @Override
    protected void ordering() {
        try {
            // An interrupt is handled the same as a timeout and counts as a lost connection.
            waitPhase(getOrderTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException | TimeoutException e) {
            Logger.addLog("Heartbeat ordering timeout: "+uid, e);
            originator.eventDisconnected();
        }

    }
}
