package com.dorbevel.util;

/**
 * Security switches read from system properties.
 */
public class SecurityProperties
{
  /**
   * The subject propagation mode (-Ddorbevel.subject.propagation=true|merge|nomerge), null when
   * not set.
   */
  public static String getSubjectPropagation()
  {
    return System.getProperty("dorbevel.subject.propagation");
  }
}
