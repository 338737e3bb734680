/*
 * An exchange run from the originating side. generate_order yields a single Runnable that stamps
 * the start, runs ordering() and then removes the uid from the originator. It adds an order
 * timeout and sends both timeouts after the uid.
 */
package jbridge.exchange.order;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import jbridge.Bridge;
import jbridge.exchange.Exchange;

import logging.Logger;

public abstract class Order extends Exchange {
    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        super.writeExternal(objectOutput);
        objectOutput.writeLong(order_timeout_millis);
        objectOutput.writeLong(service_timeout_millis);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        super.readExternal(objectInput);
        order_timeout_millis = objectInput.readLong();
        service_timeout_millis = objectInput.readLong();
    }

    /**
     * The public no-argument constructor that Externalizable needs to rebuild an Order before
     * readExternal.
     */
    public Order() {
    }

    public Order(Bridge originator) throws Exception {
        super(originator);
    }

    public Order(Bridge originator, long service_timeout_millis, long order_timeout_millis) throws Exception {
        super(originator);
        this.order_timeout_millis = order_timeout_millis;
        this.service_timeout_millis = service_timeout_millis;
    }


    /**
     * Defaults to three minutes (180000 ms); the three-argument constructor or readExternal
     * replaces it.
     */
    private long order_timeout_millis = 3 * 60 * 1000;
    public long get_order_timeout_millis() {
        return order_timeout_millis;
    }

    public Runnable generate_order() {
        // Shares the generated flag with generate_service, so one instance yields an order runner
        // or a service runner, never both.
        synchronized (this) {
            if (generated.get()) {
                throw new IllegalStateException(
                        "Order can only be generated once");
            }
            else {
                generated.set(true);
            }
        }
        Logger.add_log("generating order: " + this.getClass().getName() + " " + uid);
        return () -> {
            started();
            Logger.add_log("ordering: " + this.getClass().getName() + " " + uid);
            try {
                ordering();
            } catch (Exception e) {
                Logger.add_log("Exception ordering: " + uid, e);
            }
            originator.remove_exchange(uid);
            Logger.add_log("order fulfilled: " + this.getClass().getName() + " " + uid);
        };
    }
    protected abstract void ordering() throws Exception;
}
