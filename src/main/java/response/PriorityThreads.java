package response;

import android.os.HandlerThread;

public final class PriorityThreads {
    public final HandlerThread defaultThread;
    public final HandlerThread secondaryThread;
    public final HandlerThread tertiaryThread;
    public int pendingCount;

    public PriorityThreads() {
        // All three threads start in the constructor. The priorities are 0, -1 and -2, and on
        // Android lower values run more urgently.
        HandlerThread abstractSerialExecutor = defaultThread = new HandlerThread("PriorityHandlerThread", 0);
        HandlerThread abstractSerialExecutor2 = secondaryThread = new HandlerThread("PriorityHandlerThread-1", -1);
        HandlerThread abstractSerialExecutor3 = tertiaryThread = new HandlerThread("PriorityHandlerThread-2", -2);
        ((Thread)abstractSerialExecutor).start();
        ((Thread)abstractSerialExecutor2).start();
        ((Thread)abstractSerialExecutor3).start();
    }

    /**
     * Only clears the counter and leaves the threads running. Returns this so calls can be
     * chained.
     */
    public final PriorityThreads reset() {
        pendingCount = 0;
        return this;
    }
}
