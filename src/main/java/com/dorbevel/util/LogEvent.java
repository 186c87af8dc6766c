package com.dorbevel.util;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One log entry: its time, its message and the failure that came with it, if any.
 */
public class LogEvent implements Serializable
{
  private final long time = System.currentTimeMillis();
  private final String message;
  private final Throwable throwable;

  public LogEvent(String message)
  {
    this(message, null);
  }

  public LogEvent(String message, Throwable throwable)
  {
    this.message = message;
    this.throwable = throwable;
  }

  /**
   * The line as the stream loggers write it: "yy/MM/dd HH:mm:ss message", then the stack trace.
   */
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append(new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(new Date(time)));
    result.append(' ').append(message);
    if (throwable != null) {
      StringWriter trace = new StringWriter();
      throwable.printStackTrace(new PrintWriter(trace));
      result.append(System.getProperty("line.separator")).append(trace.toString().trim());
    }
    return result.toString();
  }
}
