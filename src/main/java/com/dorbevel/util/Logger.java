package com.dorbevel.util;

/**
 * Receives the server's log events.
 */
public interface Logger
{
  public void log(LogEvent event);
}
