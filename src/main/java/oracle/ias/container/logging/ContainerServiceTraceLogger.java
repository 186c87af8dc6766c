package oracle.ias.container.logging;

import java.util.logging.Logger;

import oracle.j2ee.util.TraceLogger;

/**
 * Trace loggers of the container services (timers, scheduler, internal persistence).
 */
public class ContainerServiceTraceLogger {

  public static Logger getTraceLogger(Class c) {
    return TraceLogger.getLogger(c);
  }
}
