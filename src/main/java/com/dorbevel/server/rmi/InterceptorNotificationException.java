package com.dorbevel.server.rmi;

/**
 * Thrown by an interceptor that could not take note of an exception sent or received.
 */
public class InterceptorNotificationException extends Exception
{
  public InterceptorNotificationException(String message)
  {
    super(message);
  }
}
