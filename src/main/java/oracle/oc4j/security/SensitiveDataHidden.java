package oracle.oc4j.security;

import java.security.Permission;

/**
 * Security failures whose file names are shortened so that they do not show the server's file
 * system layout.
 */
public class SensitiveDataHidden
{
  /**
   * A file permission shown under a shortened name, with the actions of the original one.
   */
  public static class FilePermission extends Permission
  {
    private final java.io.FilePermission original;

    public FilePermission(String shownName, java.io.FilePermission original)
    {
      super(shownName);
      this.original = original;
    }

    public boolean implies(Permission permission)
    {
      return original.implies(permission);
    }

    public boolean equals(Object other)
    {
      return other instanceof FilePermission
        && getName().equals(((FilePermission)other).getName())
        && getActions().equals(((FilePermission)other).getActions());
    }

    public int hashCode()
    {
      return getName().hashCode();
    }

    public String getActions()
    {
      return original.getActions();
    }
  }

  public static class AccessControlException extends java.security.AccessControlException
  {
    public AccessControlException(String message, Permission permission, Throwable cause)
    {
      super(message, permission);
      initCause(cause);
    }
  }
}
