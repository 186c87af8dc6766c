/*
 * Writes the ORMI subsystem's log lines through the "oracle.j2ee.rmi" logger: throwables at FINER,
 * and a server socket that cannot be created at SEVERE.
 */
package oracle.j2ee.rmi;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ORMI subsystem's log lines.
 */
public class RMIMessages
{
  private static final Logger s_logger = Logger.getLogger("oracle.j2ee.rmi");

  public static void finerThrowable(Throwable t)
  {
    // A throwable with no message is logged with the text "null".
    s_logger.log(Level.FINER, String.valueOf(t.getMessage()), t);
  }

  public static void finerThrowable(String message, Throwable t)
  {
    s_logger.log(Level.FINER, message, t);
  }

  public static void severeUnableToCreateSocket(String host, int port, Exception e)
  {
    s_logger.log(Level.SEVERE, "Unable to create the ORMI server socket at " + host + ":" + port + ": " + e.getMessage(), e);
  }
}
