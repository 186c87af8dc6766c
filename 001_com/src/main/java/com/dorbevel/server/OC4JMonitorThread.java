package com.dorbevel.server;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import java.util.HashMap;
import java.util.Map;

import oracle.hooks.ExtensionManager;

/**
 * Keeps each application's parent, state and cluster group as the monitor hooks report them.
 * The process-manager link these feed is not rebuilt: each change is written to the server log.
 */
public class OC4JMonitorThread
{
  private static Logger log;
  private static Map appParents = new HashMap();
  private static Map appStates = new HashMap();
  private static Map jgroupInfos = new HashMap();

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
    appParents.put(appName, parentName);
    log("Application " + appName + " parent: " + parentName);
  }

  public static synchronized void setAppState(String appName, String state)
  {
    appStates.put(appName, state);
    log("Application " + appName + " state: " + state);
  }

  public static synchronized String getAppState(String appName)
  {
    return (String) appStates.get(appName);
  }

  public static synchronized void resetJGroupInfo(String appName)
  {
    jgroupInfos.remove(appName);
  }

  public static synchronized void addJGroupInfo(String appName, String groupName, String host, String port, String protocol)
  {
    String info = groupName + (host == null ? "" : " at " + host + ":" + port) + " (" + protocol + ")";
    jgroupInfos.put(appName, info);
    log("Application " + appName + " cluster group: " + info);
  }

  public static synchronized void postAppDestroy(String appName)
  {
    appParents.remove(appName);
    appStates.remove(appName);
    jgroupInfos.remove(appName);
    log("Application " + appName + " destroyed");
  }

  private static void log(String message)
  {
    if (log != null)
      log.log(new LogEvent(message));
  }
}
