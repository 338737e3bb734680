/*
 * Base for one numbered exchange between bridges. It serializes with FST and writes only its uid,
 * and it turns into a single Runnable through generate_service. That Runnable records its start,
 * runs the subclass's serving step and then removes the uid from the serving bridge. The two sides
 * coordinate through a two-party phaser, and raw payloads pass through a byte-array queue.
 */
package jbridge.exchange;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import jbridge.Bridge;

import logging.Logger;

import org.nustaq.serialization.FSTConfiguration;

abstract public class Exchange implements Externalizable {
    public int uid;
    public Bridge originator;

    protected AtomicBoolean generated = new AtomicBoolean(false);

    public Exchange() {}

    protected Exchange(Bridge originator) throws Exception {
        this.uid = originator.request_uid();
        this.originator = originator;
    }

    public AtomicLong started_time = new AtomicLong(0);
    /**
     * Opens once started() runs, so other threads can wait for the service to begin before reading
     * started_time.
     */
    public CountDownLatch startedLatch = new CountDownLatch(1);
    protected void started() {
        started_time.set(System.currentTimeMillis());
        startedLatch.countDown();
    }

    /**
     * Three minutes, which is 180000 ms.
     */
    protected long service_timeout_millis = 3 * 60 * 1000;

    protected Exchange(Bridge originator, int uid) {
        this.uid = uid;
        this.originator = originator;
    }

    private final static FSTConfiguration conf = FSTConfiguration.createDefaultConfiguration();

    public static byte[] toBytes(Object o) {
        return conf.asByteArray(o);
    }

    public static Object fromBytes(byte[] bytes) {
        return conf.asObject(bytes);
    }

    public long getService_timeout_millis() {
        return service_timeout_millis;
    }

    /**
     * Only uid is written here; originator, the latch and the phaser are not serialized.
     */
    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
         objectOutput.writeInt(uid);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        uid = objectInput.readInt();
    }

    public void terminate_phaser() {
        phaser.forceTermination();
    }
    /**
     * Two parties: a phase advances once both have arrived, so one side calling go_next_phase()
     * and the other calling wait_for_next_phase() moves phase 0 to 1. With two parties registered,
     * onAdvance never ends the phaser, so only terminate_phaser releases waiters early.
     */
    private final Phaser phaser = new Phaser(2) {
        @Override
        protected boolean onAdvance(int phase, int parties) {
            Logger.add_log("Advancing phase: " + phase + uid);
            return super.onAdvance(phase, parties);
        }
    };

    public void go_next_phase() {
        Logger.add_log("next phase go: " + uid);
        phaser.arrive();
    }

    public void wait_for_next_phase() {
        Logger.add_log("wait for next phase: " + uid);
        phaser.arriveAndAwaitAdvance();
    }

    /**
     * arrive() returns the current phase, and the wait lasts until the phaser leaves that phase,
     * the time runs out with TimeoutException, or the thread is interrupted.
     */
    public void wait_for_next_phase(long time, TimeUnit time_unit) throws TimeoutException, InterruptedException {
        Logger.add_log("wait for next phase timeout: " + uid + " " + time + " " + time_unit.name());
        phaser.awaitAdvanceInterruptibly(phaser.arrive(), time, time_unit);
    }

    protected LinkedBlockingQueue<byte[]> byte_array_queue = new LinkedBlockingQueue<>();

    /**
     * Only queues the bytes for the serving side and leaves the phaser untouched.
     */
    public void go_next_phase(byte[] ba) throws InterruptedException {
        Logger.add_log("putting: " + uid);
        byte_array_queue.put(ba);
        Logger.add_log("put: " + uid);
    }

    /**
     * The flag is checked and set under the lock, so a second call throws instead of making a
     * second runner for the same uid.
     */
    public Runnable generate_service(Bridge serving) {
        synchronized (this) {
            if (generated.get()) {
                throw new IllegalStateException(
                        "Service can only be generated once");
            }
            else {
                generated.set(true);
            }
        }
        Logger.add_log("generating service: " + this.getClass().getName() + " " + uid);
        return () -> {
            started();
            Logger.add_log("serving: " + this.getClass().getName() + " " + uid);
            try {
                // Exceptions are logged, not rethrown, so the uid is removed whether or not
                // serving succeeded.
                serving(serving);
            } catch (Exception e) {
                Logger.add_log("Exception serving: " + uid, e);

            }
            serving.remove_exchange(uid);
            Logger.add_log("served: " + this.getClass().getName() + " " + uid);
        };
    }

    protected abstract void serving(Bridge serving) throws Exception;
}
