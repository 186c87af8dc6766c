/*
 * Holds one RemoteReference together with the RMIClientConnection it arrived on. RMIOutputStream
 * takes the reference back through getReference when a proxy is marshalled, and invoke decides per
 * call whether to answer locally or forward the call to the connection.
 */
package com.dorbevel.server.rmi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Behind a client's proxy of a remote object: calls go to the server over the connection it came
 * from; equals, hashCode and toString are answered here.
 */
public class RemoteInvocationHandler implements InvocationHandler
{
  private final RMIClientConnection connection;
  private final RemoteReference reference;

  RemoteInvocationHandler(RMIClientConnection connection, RemoteReference reference)
  {
    this.connection = connection;
    this.reference = reference;
  }

  RemoteReference getReference()
  {
    return reference;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    if (method.getDeclaringClass() == Object.class)
    {
      String name = method.getName();
      if (name.equals("equals"))
      {
        Object other = args[0];
        // A proxy is equal only to another remote proxy on the very same connection object with
        // the same objectId, so the same id from a different connection is unequal.
        return Boolean.valueOf(other != null && Proxy.isProxyClass(other.getClass())
          && Proxy.getInvocationHandler(other) instanceof RemoteInvocationHandler
          && ((RemoteInvocationHandler)Proxy.getInvocationHandler(other)).connection == connection
          && ((RemoteInvocationHandler)Proxy.getInvocationHandler(other)).reference.objectId == reference.objectId);
      }
      if (name.equals("hashCode"))
        return new Integer((int)reference.objectId);
      // Proxies route only equals, hashCode and toString from Object here, so this branch serves
      // toString.
      return "RemoteProxy[" + reference.objectId + " on " + connection + "]";
    }
    return connection.invoke(reference, method, args);
  }
}
