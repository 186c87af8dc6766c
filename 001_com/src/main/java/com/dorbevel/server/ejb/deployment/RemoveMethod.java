package com.dorbevel.server.ejb.deployment;

/**
 * A <remove-method> of a stateful session bean.
 */
public class RemoveMethod
{
  private MethodDescriptor method;
  private boolean retainIfException;

  public RemoveMethod(MethodDescriptor method, boolean retainIfException)
  {
    this.method = method;
    this.retainIfException = retainIfException;
  }

  public MethodDescriptor getMethod()
  {
    return method;
  }

  public boolean getRetainIfException()
  {
    return retainIfException;
  }
}
