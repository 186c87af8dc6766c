// Stand-in for the group communication library's member address, as the project reads it: a host
// address and a port.
package com.oracle.jgroups;

import java.net.InetAddress;

public interface ClusterMemberIpAddress
{
  public InetAddress getAddress();

  public int getPort();
}
