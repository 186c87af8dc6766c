package com.dorbevel.server.rmi;

import java.io.IOException;
import java.io.Serializable;

/**
 * What goes over ORMI in place of a remote object: the id under which the server connection
 * keeps it, and the names of its remote interfaces. The client turns it into a proxy of those
 * interfaces; a proxy sent back turns into the object again.
 */
public class RemoteReference implements Serializable
{
  private static final long serialVersionUID = 1L;

  final long objectId;
  final String[] interfaceNames;

  RemoteReference(long objectId, String[] interfaceNames)
  {
    this.objectId = objectId;
    this.interfaceNames = interfaceNames;
  }

  public String toString()
  {
    return "RemoteReference[" + objectId + "]";
  }

  /**
   * Keeps remote objects for the peer and gives their references.
   */
  public interface Exporter
  {
    RemoteReference export(Object remote) throws IOException;
  }

  /**
   * Turns a reference received from the peer into an object.
   */
  public interface Resolver
  {
    Object resolve(RemoteReference reference) throws IOException;
  }
}
