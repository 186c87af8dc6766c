// Stand-in for the clustering library's group settings of an application: whether clustering is
// on, the group's name, its transport protocol and whether it goes through a database.
package com.oracle.bricks.j2ee;

public class JGroupConfig
{
  private final String groupName;
  private final boolean enabled;
  private final boolean useDatabase;
  private final String protocol;

  public JGroupConfig(String groupName, boolean enabled, boolean useDatabase, String protocol)
  {
    this.groupName = groupName;
    this.enabled = enabled;
    this.useDatabase = useDatabase;
    this.protocol = protocol;
  }

  public String getGroupName()
  {
    return groupName;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public boolean useDatabase()
  {
    return useDatabase;
  }

  public String getProtocol()
  {
    return protocol;
  }
}
