package oracle.ias.container.timer;

import oracle.ias.container.scheduler.Event;

/**
 * The scheduler's event for one expiry of a timer.
 */
public class TimerEvent extends Event {

  private Timer timer;

  public TimerEvent(Timer timer) {
    this.timer = timer;
  }

  public Timer getTimer() {
    return timer;
  }
}
