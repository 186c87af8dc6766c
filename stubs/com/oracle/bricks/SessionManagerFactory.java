// Stand-in for the clustering library's registry of group session managers. No group
// communication is rebuilt: a group has a manager only once one was created for it here, and
// nothing in the project creates one, so getManager answers null and the server knows no peers.
package com.oracle.bricks;

import com.oracle.bricks.j2ee.SessionManager;
import com.oracle.jgroups.ClusterMemberIpAddress;

import java.util.HashMap;
import java.util.Map;

public class SessionManagerFactory
{
  private static final Map managers = new HashMap();

  public static synchronized SessionManager getManager(String groupName)
  {
    return (SessionManager)managers.get(groupName);
  }

  public static synchronized SessionManager createManager(String groupName, ClusterMemberIpAddress localAddress)
  {
    SessionManager manager = new SessionManager(groupName, localAddress);
    managers.put(groupName, manager);
    return manager;
  }
}
