package com.dorbevel.server;

import javax.naming.NamingException;

/**
 * What a call runs within; ThreadState holds the current one.
 */
public interface ContextContainer
{
  public Application getApplication() throws NamingException;
}
