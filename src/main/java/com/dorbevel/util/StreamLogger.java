package com.dorbevel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Writes each event as a line to a stream: the console window or a log file, which is appended
 * to.
 */
public class StreamLogger implements Logger
{
  private final PrintStream out;

  public StreamLogger(PrintStream out)
  {
    this.out = out;
  }

  public StreamLogger(File file) throws IOException
  {
    if (file.getParentFile() != null)
      file.getParentFile().mkdirs();
    this.out = new PrintStream(new FileOutputStream(file, true), true);
  }

  public void log(LogEvent event)
  {
    out.println(event);
    out.flush();
  }

  public void close()
  {
    if (out != System.out && out != System.err)
      out.close();
  }
}
