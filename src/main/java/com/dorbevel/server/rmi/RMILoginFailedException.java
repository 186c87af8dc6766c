package com.dorbevel.server.rmi;

import javax.naming.AuthenticationException;

/**
 * The server refused the user name and password of an ORMI login.
 */
public class RMILoginFailedException extends AuthenticationException
{
  public RMILoginFailedException(String message)
  {
    super(message);
  }
}
