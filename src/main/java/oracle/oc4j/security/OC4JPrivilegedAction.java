package oracle.oc4j.security;

/**
 * An action run through OC4JSecurity.doPrivileged.
 */
public interface OC4JPrivilegedAction
{
  Object oc4jRun() throws Exception;
}
