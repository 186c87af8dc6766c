package oracle.oc4j.admin.internal;

/**
 * Thrown when an application cannot be added to or removed from the running instances.
 */
public class DeployerException extends Exception
{
  public DeployerException(String message)
  {
    super(message);
  }

  public DeployerException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
