// Stand-in for the security provider's response wrapper (oracle.security.jazn): the provider's
// security filter wraps the container's response in it; it passes every call to that response.
package oracle.security.jazn.oc4j;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class JAZNServletResponse extends HttpServletResponseWrapper
{
  public JAZNServletResponse(HttpServletResponse response)
  {
    super(response);
  }
}
