// Stand-in for the clustering library's session manager of one group, as the project calls it:
// whether it was started, this member's address and the ORMI servers of the other members.
// Nothing implements it here (see SessionManagerFactory).
package com.oracle.bricks.j2ee;

import com.dorbevel.server.cluster.ServerIdentification;
import com.oracle.jgroups.ClusterMemberIpAddress;

public interface SessionManager
{
  public boolean isStarted();

  public ClusterMemberIpAddress getLocalAddress();

  /**
   * The other members' plain ORMI servers.
   */
  public ServerIdentification[] getNonSecurePeers();
}
