package com.dorbevel.util;

/**
 * Runtime locations read from system properties.
 */
public class OC4JRuntimeProperties
{
  /**
   * The installation's home folder (-Ddorbevel.home=...), the working folder when not set.
   */
  public static String getOracleHome()
  {
    return System.getProperty("dorbevel.home", System.getProperty("user.dir"));
  }
}
