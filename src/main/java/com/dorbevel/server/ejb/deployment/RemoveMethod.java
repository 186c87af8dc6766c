package com.dorbevel.server.ejb.deployment;

/**
 * A <remove-method> of a stateful session bean. The descriptor lists it; nothing in this server
 * reads its parts.
 */
public class RemoveMethod
{
  public RemoveMethod(MethodDescriptor method, boolean retainIfException)
  {
  }
}
