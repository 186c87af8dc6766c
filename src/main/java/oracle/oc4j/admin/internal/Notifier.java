package oracle.oc4j.admin.internal;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries the notifications of a deployment (unpacking, removing, ...) to the server log. The
 * deployer sets a notifier on its thread for the time of the deployment; outside a deployment
 * getNotifier() returns null.
 */
public class Notifier
{
  private static ThreadLocal current = new ThreadLocal();

  private static Map messages = new HashMap();
  static
  {
    messages.put("UNPACKING", "Auto-unpacking {0}...");
    messages.put("DONE_UNPACKING", "Done unpacking {0}.");
    messages.put("ERROR_UNPACKING", "Error unpacking {0}");
    messages.put("REMOVING_EVERYTHING_UNDER", "Removing everything under: {0}");
    messages.put("WARNING_APPLICATIONSERVER_AUTOUNPACK", "Warning: unable to remove everything under {0}, unpacking over what remains");
  }

  private Logger logger;
  private String deploymentName;

  public Notifier(String deploymentName, Logger logger)
  {
    this.deploymentName = deploymentName;
    this.logger = logger;
  }

  /**
   * The notifier of the deployment running on this thread, or null.
   */
  public static Notifier getNotifier()
  {
    return (Notifier) current.get();
  }

  /**
   * Makes notifier the one of this thread's deployment; null ends it.
   */
  public static void setNotifier(Notifier notifier)
  {
    if (notifier == null)
      current.remove();
    else
      current.set(notifier);
  }

  public void sendNotification(String key, String[] args)
  {
    sendNotification(key, args, null);
  }

  public void sendNotification(String key, String[] args, Throwable t)
  {
    String pattern = (String) messages.get(key);
    String text = (pattern == null) ? key : MessageFormat.format(pattern, (Object[]) args);
    text = "Deployment " + deploymentName + ": " + text;
    if (logger == null)
      return;
    if (t == null)
      logger.log(new LogEvent(text));
    else
      logger.log(new LogEvent(text, t));
  }
}
