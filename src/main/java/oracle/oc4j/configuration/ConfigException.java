package oracle.oc4j.configuration;

/**
 * A configuration file that cannot be read, converted or written.
 */
public class ConfigException extends Exception
{
  public ConfigException(String message)
  {
    super(message);
  }

  public ConfigException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
