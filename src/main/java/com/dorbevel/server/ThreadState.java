package com.dorbevel.server;

import com.dorbevel.security.User;

/**
 * The context a thread runs in: the application (context container) and the user of the call. A
 * pool thread keeps its own; other threads get one per thread.
 */
public class ThreadState
{
  private static final ThreadLocal current = new ThreadLocal() {
      protected Object initialValue()
      {
        return new ThreadState();
      }
    };

  public ContextContainer contextContainer;
  public User user;

  public static ThreadState getCurrentState()
  {
    Thread thread = Thread.currentThread();
    if (thread instanceof ApplicationServerThread)
      return ((ApplicationServerThread)thread).state;
    return (ThreadState)current.get();
  }

  public ContextContainer getContextContainer()
  {
    return contextContainer;
  }

  public void reset()
  {
    contextContainer = null;
    user = null;
  }
}
