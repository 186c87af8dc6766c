package oracle.classloader.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import oracle.classloader.PolicyClassLoader;

/**
 * Keeps the loggers made for applications, each with the application loader it belongs to, so
 * they can be dropped when that loader is destroyed.
 */
public class ApplicationLogManager
{
  private static Map applicationLoggers = new HashMap();

  public static LogManager getLogManager()
  {
    return LogManager.getLogManager();
  }

  /**
   * The logger of that name, listed as belonging to the loader.
   */
  public static Logger getApplicationLogger(String name, PolicyClassLoader loader)
  {
    Logger logger = Logger.getLogger(name);
    synchronized (applicationLoggers)
    {
      applicationLoggers.put(logger, loader);
    }
    return logger;
  }

  /**
   * A copy of the list: each application logger mapped to its loader.
   */
  public static Map getApplicationLoggers()
  {
    synchronized (applicationLoggers)
    {
      return new HashMap(applicationLoggers);
    }
  }

  public static void removeApplicationLoggerFromList(Logger logger)
  {
    synchronized (applicationLoggers)
    {
      applicationLoggers.remove(logger);
    }
  }
}
