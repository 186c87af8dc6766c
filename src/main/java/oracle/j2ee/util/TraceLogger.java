package oracle.j2ee.util;

import java.util.logging.Logger;

/**
 * Trace loggers of the server's subsystems: one java.util.logging.Logger per class, named after it.
 */
public class TraceLogger
{
  public static Logger getLogger(Class c)
  {
    return Logger.getLogger(c.getName());
  }
}
