/*
 * Platform whose run calls the base run, then blocks until the heartbeating thread finishes; an
 * interrupt is only logged.
 */
package JBridge.Anchor.Platform;

import Logging.Logger;

import java.util.concurrent.ThreadPoolExecutor;

public abstract class ExclusivePlatform extends Platform{
    public ExclusivePlatform(ThreadPoolExecutor workers) {
        super(workers);
    }

    @Override
    public void run() {
        super.run();
        try {
            heartbeating.join();
        } catch (InterruptedException e) {
            Logger.addLog(e);
        }
    }
}
