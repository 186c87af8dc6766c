package com.dorbevel.server.rmi;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.rmi.Remote;

/**
 * The object stream of ORMI. A connection's stream carries the commands; a marshalling stream
 * writes a remote object as a RemoteReference: on the server (with an exporter) the reference under
 * which the object is exported, on a client the reference a proxy stands for.
 */
public class RMIOutputStream extends ObjectOutputStream
{
  private final RemoteReference.Exporter exporter;

  public RMIOutputStream(OutputStream out) throws IOException
  {
    this(out, null);
  }

  public RMIOutputStream(OutputStream out, RemoteReference.Exporter exporter) throws IOException
  {
    super(out);
    this.exporter = exporter;
    enableReplaceObject(true);
  }

  /**
   * With an exporter every remote object is exported, a proxy from another connection too (calls
   * to it are passed on); without one, a proxy goes back as its reference.
   */
  protected Object replaceObject(Object object) throws IOException
  {
    if (exporter != null && object instanceof Remote)
      return exporter.export(object);
    if (object != null && Proxy.isProxyClass(object.getClass()))
    {
      InvocationHandler handler = Proxy.getInvocationHandler(object);
      if (handler instanceof RemoteInvocationHandler)
        return ((RemoteInvocationHandler)handler).getReference();
    }
    return object;
  }
}
