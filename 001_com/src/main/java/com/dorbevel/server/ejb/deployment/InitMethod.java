package com.dorbevel.server.ejb.deployment;

/**
 * An <init-method>: the bean method and the name of the home create method it answers ("" for
 * none).
 */
public class InitMethod
{
  private MethodDescriptor method;
  private String createMethodName;

  public InitMethod(MethodDescriptor method, String createMethodName)
  {
    this.method = method;
    this.createMethodName = createMethodName;
  }

  public MethodDescriptor getMethod()
  {
    return method;
  }

  public String getCreateMethodName()
  {
    return createMethodName;
  }
}
