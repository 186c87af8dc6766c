// Stand-in for the monitoring library's console (oracle.dms): one per process, it holds the
// transaction trace, which here counts the servlet requests it is told of.
package oracle.dms.console;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dms.instrument.TransTraceIntf;

public class DMSConsole
{
  private static DMSConsole instance;

  private final TransTrace transTrace= new TransTrace();

  public static synchronized DMSConsole getInstance()
  {
    if (instance == null)
      instance= new DMSConsole();
    return instance;
  }

  public TransTraceIntf getTransTrace()
  {
    return transTrace;
  }

  static class TransTrace implements TransTraceIntf
  {
    private long requests;

    public synchronized void servletRequestStart(HttpServletRequest request, HttpServletResponse response)
    {
      requests++;
    }
  }
}
