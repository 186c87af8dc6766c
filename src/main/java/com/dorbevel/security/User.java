package com.dorbevel.security;

import java.security.Permission;
import java.security.Principal;

/**
 * A user of a UserManager: its name, its password check and the permissions it holds.
 */
public interface User extends Principal
{
  public boolean authenticate(String password);

  public boolean hasPermission(Permission permission);
}
