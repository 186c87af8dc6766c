package oracle.j2ee.util;

import java.util.logging.Logger;

/**
 * The loggers of the messages customers read: a java.util.logging Logger whose messages are keys
 * of the named resource bundle, so a logged key comes out as the bundle's text with its arguments.
 */
public class CustomerLogger
{
  public static Logger getLogger(String name, String resourceBundleName)
  {
    return Logger.getLogger(name, resourceBundleName);
  }
}
