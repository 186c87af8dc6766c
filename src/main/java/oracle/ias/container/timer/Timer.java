package oracle.ias.container.timer;

import com.dorbevel.security.User;

/**
 * A timer held by the TimerService. State 1 is active, 2 expired. A bean timer keeps the bean
 * type (1: stateful session bean, which may not have timers) and the user who created it.
 */
public class Timer {

  /**
   * Held while the timer runs, so the bean is not passivated meanwhile.
   */
  public final Object passivateLock = new Object();

  private TimerEntry entry;
  private int state = 1;
  private boolean beanCreated;
  private int beanType;
  private User creator;

  /**
   * A Java class timer.
   */
  public Timer(TimerEntry entry) {
    this.entry = entry;
  }

  /**
   * A bean timer; creator may be null.
   */
  public Timer(TimerEntry entry, int beanType, User creator) {
    this.entry = entry;
    this.beanCreated = true;
    this.beanType = beanType;
    this.creator = creator;
  }

  public TimerEntry getTimerEntry() {
    return entry;
  }

  public boolean isBeanCreated() {
    return beanCreated;
  }

  public int getBeanType() {
    return beanType;
  }

  public boolean savedCreator() {
    return creator != null;
  }

  public User getCreator() {
    return creator;
  }

  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public boolean isActive() {
    return state == 1;
  }

  /**
   * This server does not passivate bean instances (its EJB container is not rebuilt).
   */
  public boolean isPassivated() {
    return false;
  }

  public String toString() {
    return "Timer " + entry.getId();
  }
}
