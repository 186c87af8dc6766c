package com.dorbevel.server.rmi;

import java.lang.reflect.Method;

/**
 * Runs a remote call's method on the request thread, within what the call's context needs.
 */
public interface RMIServerThreadMediator
{
  Object invoke(RMIServer server, RMIContext context, Object target, Method method, Object[] args)
    throws Throwable;
}
