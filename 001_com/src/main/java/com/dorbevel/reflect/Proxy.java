package com.dorbevel.reflect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Makes dynamic proxies and keeps their classes by class loader and interfaces, so a class is
 * made once per loader and dropped with the loader.
 */
public class Proxy
{
  private static Map proxyClasses = new HashMap();

  public static Class getProxyClass(ClassLoader loader, Class[] interfaces)
  {
    List key = new ArrayList();
    key.add(loader);
    for (int i = 0; i < interfaces.length; i++)
      key.add(interfaces[i]);
    synchronized (proxyClasses)
    {
      Class proxyClass = (Class) proxyClasses.get(key);
      if (proxyClass == null)
      {
        proxyClass = java.lang.reflect.Proxy.getProxyClass(loader, interfaces);
        proxyClasses.put(key, proxyClass);
      }
      return proxyClass;
    }
  }

  /**
   * Drops the proxy classes made for the loader or for interfaces it loaded.
   */
  public static void cleanupProxyClasses(ClassLoader loader)
  {
    synchronized (proxyClasses)
    {
      for (Iterator i = proxyClasses.keySet().iterator(); i.hasNext(); )
      {
        List key = (List) i.next();
        boolean ofLoader = key.get(0) == loader;
        for (int j = 1; !ofLoader && j < key.size(); j++)
          ofLoader = ((Class) key.get(j)).getClassLoader() == loader;
        if (ofLoader)
          i.remove();
      }
    }
  }
}
