// Stand-in for the clustering library's session manager of one group: the group's name, this
// member's address, whether it was started, and the ORMI servers of the other members as they
// were added to it. Nothing is exchanged with other processes.
package com.oracle.bricks.j2ee;

import com.dorbevel.server.cluster.ServerIdentification;
import com.oracle.jgroups.ClusterMemberIpAddress;

import java.util.ArrayList;
import java.util.List;

public class SessionManager
{
  private final String groupName;
  private final ClusterMemberIpAddress localAddress;
  private final List peers = new ArrayList();
  private boolean started;

  public SessionManager(String groupName, ClusterMemberIpAddress localAddress)
  {
    this.groupName = groupName;
    this.localAddress = localAddress;
  }

  public String getGroupName()
  {
    return groupName;
  }

  public synchronized void start()
  {
    started = true;
  }

  public synchronized boolean isStarted()
  {
    return started;
  }

  public ClusterMemberIpAddress getLocalAddress()
  {
    return localAddress;
  }

  public synchronized void addPeer(ServerIdentification peer)
  {
    peers.add(peer);
  }

  /**
   * The other members' plain ORMI servers.
   */
  public synchronized ServerIdentification[] getNonSecurePeers()
  {
    return (ServerIdentification[])peers.toArray(new ServerIdentification[peers.size()]);
  }
}
