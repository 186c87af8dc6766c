package com.dorbevel.util;

/**
 * Server switches read from system properties.
 */
public class ServerProperties
{
  /**
   * On when the server and console run under the process manager (-Ddorbevel.runningInIAS=true).
   */
  public static boolean getRunningInIAS()
  {
    return Boolean.getBoolean("dorbevel.runningInIAS");
  }

  /**
   * Debug output of the application server's deployment helpers (-Ddorbevel.debug=true).
   */
  public static boolean getApplicationServerDebug()
  {
    return Boolean.getBoolean("dorbevel.debug");
  }
}
