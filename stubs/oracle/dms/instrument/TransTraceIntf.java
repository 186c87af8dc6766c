// Stand-in for the monitoring library's transaction trace interface (oracle.dms): told when a
// servlet request starts.
package oracle.dms.instrument;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface TransTraceIntf
{
  void servletRequestStart(HttpServletRequest request, HttpServletResponse response);
}
