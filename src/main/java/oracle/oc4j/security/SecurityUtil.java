package oracle.oc4j.security;

import com.dorbevel.security.UserManager;

import oracle.security.jazn.oc4j.JAZNUserManager;

/**
 * Helpers for the user managers of the security provider.
 */
public class SecurityUtil
{
  public static boolean isJAZN(UserManager userManager)
  {
    return userManager instanceof JAZNUserManager;
  }

  public static JAZNUserManager toJAZN(UserManager userManager)
  {
    return (JAZNUserManager)userManager;
  }
}
