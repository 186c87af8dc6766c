package com.dorbevel.server;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import oracle.hooks.ExtensionManager;

/**
 * Reports each application's parent, state and cluster group as the monitor hooks give them.
 * The process-manager link these feed is not part of this server: each change is written to the server log.
 */
public class OC4JMonitorThread
{
  private static Logger log;

  /**
   * Called at server start: changes go to the server's log, and the monitor hooks extension is
   * activated.
   */
  public static void activate(Logger serverLog) throws Exception
  {
    log = serverLog;
    ExtensionManager.activate("com.dorbevel.server.OC4JMonitorHooksExtension", new String[0]);
  }

  public static synchronized void setAppParent(String appName, String parentName)
  {
    log("Application " + appName + " parent: " + parentName);
  }

  public static synchronized void setAppState(String appName, String state)
  {
    log("Application " + appName + " state: " + state);
  }

  /**
   * Nothing is kept here, so there is nothing to reset.
   */
  public static void resetJGroupInfo(String appName)
  {
  }

  public static synchronized void addJGroupInfo(String appName, String groupName, String host, String port, String protocol)
  {
    String info = groupName + (host == null ? "" : " at " + host + ":" + port) + " (" + protocol + ")";
    log("Application " + appName + " cluster group: " + info);
  }

  public static synchronized void postAppDestroy(String appName)
  {
    log("Application " + appName + " destroyed");
  }

  private static void log(String message)
  {
    if (log != null)
      log.log(new LogEvent(message));
  }
}
