package com.dorbevel.server.ejb.deployment;

/**
 * An <init-method>: the bean method and the name of the home create method it answers ("" for
 * none). The descriptor lists it; nothing in this server reads its parts.
 */
public class InitMethod
{
  public InitMethod(MethodDescriptor method, String createMethodName)
  {
  }
}
