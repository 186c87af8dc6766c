package com.dorbevel.server.rmi;

import java.security.Permission;
import java.util.StringTokenizer;

/**
 * A permission of the ORMI server, such as "subject.propagation". Its actions are a comma
 * separated list of names, "*" standing for any. A permission without actions is implied by any
 * permission of the same name; one with actions is implied by a permission of that name whose
 * actions are "*" or hold each of its actions.
 */
public class RMIPermission extends Permission
{
  private final String actions;

  public RMIPermission(String name)
  {
    this(name, null);
  }

  public RMIPermission(String name, String actions)
  {
    super(name);
    this.actions = actions;
  }

  public boolean implies(Permission permission)
  {
    if (!(permission instanceof RMIPermission) || !getName().equals(permission.getName()))
      return false;
    String wanted = ((RMIPermission)permission).actions;
    if (wanted == null)
      return true;
    if (actions == null)
      return false;
    StringTokenizer wantedTokens = new StringTokenizer(wanted, ",");
    while (wantedTokens.hasMoreTokens())
    {
      if (!holds(wantedTokens.nextToken().trim()))
        return false;
    }
    return true;
  }

  private boolean holds(String action)
  {
    StringTokenizer tokens = new StringTokenizer(actions, ",");
    while (tokens.hasMoreTokens())
    {
      String held = tokens.nextToken().trim();
      if (held.equals("*") || held.equals(action))
        return true;
    }
    return false;
  }

  public String getActions()
  {
    return actions == null ? "" : actions;
  }

  public boolean equals(Object other)
  {
    return other instanceof RMIPermission
      && getName().equals(((RMIPermission)other).getName())
      && getActions().equals(((RMIPermission)other).getActions());
  }

  public int hashCode()
  {
    return getName().hashCode() ^ getActions().hashCode();
  }
}
