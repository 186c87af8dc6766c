package com.dorbevel.server.rmi;

import java.io.IOException;

/**
 * What the receiving side knows about the sender of a request: whether it is trusted for an
 * operation, and for an operation with given actions.
 */
public interface RMIInterceptorContext
{
  boolean isTrustedSender(String operation) throws IOException;

  boolean isTrustedSender(String operation, String actions) throws IOException;
}
