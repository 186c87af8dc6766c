package oracle.ias.container.scheduler;

/**
 * Something the scheduler fires. Firing runs the event's runnable; the task that runs sets the
 * event's state (TimerTask: 3 while it runs, 4 when it is done).
 */
public class Event {

  private Runnable runnable;
  private int state;

  public void setRunnable(Runnable runnable) {
    this.runnable = runnable;
  }

  /**
   * Runs the runnable in the calling thread; the scheduler calls it from the thread it gives the
   * event.
   */
  public void fire() {
    runnable.run();
  }

  public synchronized int getState() {
    return state;
  }

  /**
   * With notify set, threads waiting on this event are woken.
   */
  public synchronized void setState(int state, boolean notify) {
    this.state = state;
    if (notify) {
      notifyAll();
    }
  }
}
