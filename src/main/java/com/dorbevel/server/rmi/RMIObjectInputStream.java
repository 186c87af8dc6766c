/*
 * Deserializes marshalled ORMI data through the given class loader and replaces each
 * RemoteReference it reads with what the resolver returns.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.io.ClassLoaderObjectInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what an RMIOutputStream marshalled, turning each RemoteReference into an object through
 * the resolver.
 */
public class RMIObjectInputStream extends ClassLoaderObjectInputStream
{
  private final RemoteReference.Resolver resolver;

  public RMIObjectInputStream(InputStream in, ClassLoader loader, RemoteReference.Resolver resolver)
    throws IOException
  {
    super(in, loader);
    this.resolver = resolver;
    // Without this call the stream never calls resolveObject; with a null resolver, references
    // come back unchanged.
    enableResolveObject(true);
  }

  protected Object resolveObject(Object object) throws IOException
  {
    if (object instanceof RemoteReference && resolver != null)
      return resolver.resolve((RemoteReference)object);
    return object;
  }
}
