package com.dorbevel.security;

import java.io.Serializable;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/**
 * A user kept in memory, with its password and the permissions given to it.
 */
public class MemoryUser implements User, Serializable
{
  private final String name;
  private final String password;
  private final List permissions = new ArrayList();

  public MemoryUser(String name, String password)
  {
    this.name = name;
    this.password = password;
  }

  public String getName()
  {
    return name;
  }

  /**
   * A user without a password (one a web server authenticated) cannot log in with one.
   */
  public boolean authenticate(String password)
  {
    return this.password != null && this.password.equals(password);
  }

  public synchronized void addPermission(Permission permission)
  {
    permissions.add(permission);
  }

  /**
   * True when one of the user's permissions implies the given one.
   */
  public synchronized boolean hasPermission(Permission permission)
  {
    for (int i = 0; i < permissions.size(); i++) {
      if (((Permission)permissions.get(i)).implies(permission))
        return true;
    }
    return false;
  }

  public String toString()
  {
    return name;
  }
}
