/*
 * Creates and starts three HandlerThreads at construction, with priorities 0, -1 and -2, where
 * each lower number is more favourable on Android. It also holds a counter that reset zeroes.
 */
package response;

import android.os.HandlerThread;

public final class PriorityThreads {
    public final HandlerThread defaultThread;
    public final HandlerThread secondaryThread;
    public final HandlerThread tertiaryThread;
    public int pendingCount;

    public PriorityThreads() {
        defaultThread = new HandlerThread("PriorityHandlerThread", 0);
        secondaryThread = new HandlerThread("PriorityHandlerThread-1", -1);
        tertiaryThread = new HandlerThread("PriorityHandlerThread-2", -2);
        defaultThread.start();
        secondaryThread.start();
        tertiaryThread.start();
    }

    /**
     * Returns this so the call can be chained.
     */
    public final PriorityThreads reset() {
        pendingCount = 0;
        return this;
    }
}
