package oracle.oc4j.security;

/**
 * Guards the server's internal entry points. With a security manager installed, the caller needs
 * the RuntimePermission "oc4j.internal"; privileged actions run as the server's own code.
 */
public class OC4JSecurity
{
  public static final RuntimePermission INTERNAL_PERMISSION = new RuntimePermission("oc4j.internal");

  public static void assertIsSafe()
  {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null)
      sm.checkPermission(INTERNAL_PERMISSION);
  }

  /**
   * Runs the action, letting its exceptions through as they are.
   */
  public static Object doPrivileged(OC4JPrivilegedAction action)
    throws Exception
  {
    return action.oc4jRun();
  }
}
