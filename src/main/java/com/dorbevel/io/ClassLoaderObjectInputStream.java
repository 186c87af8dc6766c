package com.dorbevel.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

/**
 * An ObjectInputStream that resolves classes through a given class loader (the thread's context
 * class loader when none is given), falling back to the default resolution.
 */
public class ClassLoaderObjectInputStream extends ObjectInputStream
{
  private ClassLoader loader;

  public ClassLoaderObjectInputStream(InputStream in, ClassLoader loader)
    throws IOException
  {
    super(in);
    this.loader = loader;
  }

  public ClassLoader getClassLoader()
  {
    return loader != null ? loader : Thread.currentThread().getContextClassLoader();
  }

  protected Class resolveClass(ObjectStreamClass desc)
    throws IOException, ClassNotFoundException
  {
    ClassLoader cl = getClassLoader();
    if (cl != null)
    {
      try
      {
        return Class.forName(desc.getName(), false, cl);
      }
      catch (ClassNotFoundException e)
      {
        // fall back to the default resolution below
      }
    }
    return super.resolveClass(desc);
  }

  protected Class resolveProxyClass(String[] interfaces)
    throws IOException, ClassNotFoundException
  {
    ClassLoader cl = getClassLoader();
    if (cl == null)
      return super.resolveProxyClass(interfaces);
    Class[] classes = new Class[interfaces.length];
    for (int i = 0; i < interfaces.length; i++)
      classes[i] = Class.forName(interfaces[i], false, cl);
    return Proxy.getProxyClass(cl, classes);
  }
}
