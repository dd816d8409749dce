/*
 * Owns three HandlerThreads at default, background and lowest priority, all started in the
 * constructor so callers can use them right after construction.
 */
package app.thread.priority;

import android.os.HandlerThread;
import android.os.Process;

public final class PriorityThreads {
  public final HandlerThread defaultThread = new HandlerThread("PriorityHandlerThread");
  /**
   * Priority is a Linux nice value: background (10) and lowest (19) schedule behind the default 0.
   */
  public final HandlerThread backgroundThread = new HandlerThread("PriorityHandlerThread-1", Process.THREAD_PRIORITY_BACKGROUND);
  public final HandlerThread lowestThread = new HandlerThread("PriorityHandlerThread-2", Process.THREAD_PRIORITY_LOWEST);
  public int state;

  public PriorityThreads() {
    defaultThread.start();
    backgroundThread.start();
    lowestThread.start();
  }

  /**
   * Clears only the state field while the threads keep running, and returns this so calls can be
   * chained.
   */
  public final PriorityThreads reset() {
    this.state = 0;
    return this;
  }
}
