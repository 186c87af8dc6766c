// Stand-in for the clustering library's group settings of an application, as the project reads
// them: whether clustering is on, the group's name, its transport protocol and whether it goes
// through a database. No setting of this server names a group, so nothing implements it here.
package com.oracle.bricks.j2ee;

public interface JGroupConfig
{
  public String getGroupName();

  public boolean isEnabled();

  public boolean useDatabase();

  public String getProtocol();
}
