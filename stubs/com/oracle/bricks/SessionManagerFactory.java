// Stand-in for the clustering library's registry of group session managers. No group
// communication is rebuilt: nothing in the project creates a manager, so getManager answers null
// and the server knows no peers.
package com.oracle.bricks;

import com.oracle.bricks.j2ee.SessionManager;

public class SessionManagerFactory
{
  public static SessionManager getManager(String groupName)
  {
    return null;
  }
}
