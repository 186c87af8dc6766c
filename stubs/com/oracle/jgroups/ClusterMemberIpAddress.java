// Stand-in for the group communication library's member address: a host address and a port.
package com.oracle.jgroups;

import java.net.InetAddress;

public class ClusterMemberIpAddress
{
  private final InetAddress address;
  private final int port;

  public ClusterMemberIpAddress(InetAddress address, int port)
  {
    this.address = address;
    this.port = port;
  }

  public InetAddress getAddress()
  {
    return address;
  }

  public int getPort()
  {
    return port;
  }
}
