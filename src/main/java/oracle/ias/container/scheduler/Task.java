package oracle.ias.container.scheduler;

/**
 * Work the scheduler runs for one event. init() prepares it and sets _task, the runnable the
 * scheduler then runs.
 */
public abstract class Task implements Runnable {

  protected Event _event;
  protected Task _task;

  protected Task(Event event) {
    _event = event;
  }

  public abstract void init();
}
