/*
 * Collects every log event in a list, guarded by the object's lock so events can be added and
 * copied out from different threads.
 */
package com.dorbevel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the log events in memory, for ServerBase.getLogEvents.
 */
public class MemoryLogger implements Logger
{
  private final List events = new ArrayList();

  public synchronized void log(LogEvent event)
  {
    events.add(event);
  }

  public synchronized LogEvent[] getEvents()
  {
    return (LogEvent[])events.toArray(new LogEvent[events.size()]);
  }
}
