package com.dorbevel.server.ejb.logging;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Base of the EJB message classes: the helpers they share.
 */
public class EJBMessages
{
  /**
   * Logs the key with its arguments and the exception through the logger's resource bundle.
   */
  protected static void logException(Logger logger, Level level, String key, Object[] args, Exception e)
  {
    LogRecord record = new LogRecord(level, key);
    record.setParameters(args);
    record.setThrown(e);
    record.setLoggerName(logger.getName());
    record.setResourceBundle(logger.getResourceBundle());
    record.setResourceBundleName(logger.getResourceBundleName());
    logger.log(record);
  }

  protected static String getModuleName(BeanDescriptor desc)
  {
    return desc.getEJBPackage() == null ? null : desc.getEJBPackage().getName();
  }

  protected static String getBeanName(BeanDescriptor desc)
  {
    return desc.getName();
  }
}
