package com.dorbevel.security;

import java.util.HashMap;
import java.util.Map;

/**
 * The users of an application, by name, and the administrator among them.
 */
public class UserManager
{
  private final Map users = new HashMap();
  private User adminUser;

  public synchronized void addUser(User user)
  {
    users.put(user.getName(), user);
  }

  public synchronized User getUser(String name)
  {
    return (User)users.get(name);
  }

  public synchronized User getAdminUser()
  {
    return adminUser;
  }

  public synchronized void setAdminUser(User user)
  {
    adminUser = user;
    addUser(user);
  }

  /**
   * Takes the users and the administrator of another user manager in place of its own, for the
   * holders of this one (settings read again).
   */
  public synchronized void replaceUsers(UserManager other)
  {
    synchronized (other) {
      users.clear();
      users.putAll(other.users);
      adminUser = other.adminUser;
    }
  }
}
