package com.dorbevel.server;

import com.dorbevel.server.http.ServletInstanceInfo;

/**
 * A thread of the server's pools. It carries its own ThreadState and the servlet it is running
 * (set by ServletRequestDispatcher).
 */
public class ApplicationServerThread extends Thread
{
  public final ThreadState state = new ThreadState();
  public ServletInstanceInfo servletInfo;

  public ApplicationServerThread(String name)
  {
    super(name);
  }
}
