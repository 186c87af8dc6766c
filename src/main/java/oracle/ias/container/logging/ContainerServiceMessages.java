package oracle.ias.container.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Messages the container services log for the administrator, through the "oracle.ias.container"
 * logger.
 */
public class ContainerServiceMessages {

  private static Logger m_logger = Logger.getLogger("oracle.ias.container");

  public static void warningException(Exception e) {
    m_logger.log(Level.WARNING, e.getMessage(), e);
  }
}
