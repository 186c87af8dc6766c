package com.dorbevel.server.ejb.deployment;

/**
 * A descriptor fault; the optional section names the part of the EJB specification it breaks.
 */
public class InvalidEJBAssemblyException extends InstantiationException
{
  public InvalidEJBAssemblyException(String message)
  {
    super(message);
  }

  public InvalidEJBAssemblyException(String message, String section)
  {
    super(message + " (see the EJB specification, " + section + ")");
  }
}
