package com.dorbevel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each event to every logger added to it.
 */
public class CollectionLogger implements Logger
{
  private final List loggers = new ArrayList();

  public synchronized void addLogger(Logger logger)
  {
    loggers.add(logger);
  }

  public synchronized void log(LogEvent event)
  {
    for (int i = 0; i < loggers.size(); i++)
      ((Logger)loggers.get(i)).log(event);
  }
}
