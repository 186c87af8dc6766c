package com.dorbevel.util;

/**
 * EJB client switches read from system properties.
 */
public class EJBProperties
{
  /**
   * On when a remote client sends its JAAS subject with its calls (-Ddorbevel.ejb.useJAAS=true).
   */
  public static boolean getUseJAAS()
  {
    return Boolean.getBoolean("dorbevel.ejb.useJAAS");
  }
}
