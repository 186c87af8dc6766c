package oracle.ias.container.timer;

import java.io.Serializable;

/**
 * The persistent part of a timer: what it runs and with what. fullClassName is a Java class name,
 * or "application|jar|bean" for a timer a bean created. An interval of 0 makes a one-time timer.
 */
public class TimerEntry implements Serializable {

  private String id;
  private String fullClassName;
  private Serializable info;
  private long interval;

  public TimerEntry(String id, String fullClassName, Serializable info, long interval) {
    this.id = id;
    this.fullClassName = fullClassName;
    this.info = info;
    this.interval = interval;
  }

  public String getId() {
    return id;
  }

  public String getFullClassName() {
    return fullClassName;
  }

  public Serializable getInfo() {
    return info;
  }

  public boolean repeats() {
    return interval > 0;
  }
}
