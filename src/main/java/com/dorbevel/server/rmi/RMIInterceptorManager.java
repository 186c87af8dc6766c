package com.dorbevel.server.rmi;

import java.util.ArrayList;
import java.util.List;

/**
 * The interceptors of one ORMI end, in their order.
 */
public class RMIInterceptorManager
{
  private final RMIInterceptor[] interceptors;

  public RMIInterceptorManager(RMIInterceptor[] interceptors)
  {
    this.interceptors = interceptors == null ? new RMIInterceptor[0] : interceptors;
  }

  /**
   * The interceptors interested in the command.
   */
  public RMIInterceptor[] getInterceptors(int command)
  {
    List result = new ArrayList();
    for (int i = 0; i < interceptors.length; i++)
    {
      if (interceptors[i].isInterested(command))
        result.add(interceptors[i]);
    }
    return (RMIInterceptor[])result.toArray(new RMIInterceptor[result.size()]);
  }
}
