package com.dorbevel.reflect;

/**
 * The server's dynamic proxies are made by java.lang.reflect.Proxy, which keeps their classes by
 * class loader and lets them go with the loader.
 */
public class Proxy
{
  /**
   * Drops the proxy classes kept for the loader: none are kept here, so there is nothing to drop.
   */
  public static void cleanupProxyClasses(ClassLoader loader)
  {
  }
}
