package app.thread.priority;

import android.os.HandlerThread;

public final class PriorityThreads {
  public final HandlerThread defaultThread = new HandlerThread("PriorityHandlerThread");
  /**
   * Priority is a Linux nice value: -1 and -2 schedule ahead of the default 0.
   */
  public final HandlerThread backgroundThread = new HandlerThread("PriorityHandlerThread-1", -1);
  public final HandlerThread lowestThread = new HandlerThread("PriorityHandlerThread-2", -2);
  public int state;

  /**
   * Starts all three threads; nothing here quits them.
   */
  public PriorityThreads() {
    defaultThread.start();
    backgroundThread.start();
    lowestThread.start();
  }

  public final PriorityThreads reset() {
    this.state = 0;
    return this;
  }
}
