package com.dorbevel.server.rmi;

import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ExecutionContext;
import com.dorbevel.server.ThreadState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs a remote call within the application of the context the object was looked up in: the
 * thread's state holds that application as its context container, and the thread's context class
 * loader is the target object's. Both are put back after the call.
 */
public class RMIServerApplicationThreadMediator implements RMIServerThreadMediator
{
  public Object invoke(RMIServer server, RMIContext context, Object target, Method method, Object[] args)
    throws Throwable
  {
    ExecutionContext executionContext = server.getExecutionContext(context);
    ThreadState state = ThreadState.getCurrentState();
    ContextContainer previousContainer = state.contextContainer;
    Thread thread = Thread.currentThread();
    ClassLoader previousLoader = thread.getContextClassLoader();
    try
    {
      if (executionContext instanceof ContextContainer)
        state.contextContainer = (ContextContainer)executionContext;
      if (target.getClass().getClassLoader() != null)
        thread.setContextClassLoader(target.getClass().getClassLoader());
      return method.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
    finally
    {
      state.contextContainer = previousContainer;
      thread.setContextClassLoader(previousLoader);
    }
  }
}
