// Stand-in for the security provider's user manager (oracle.security.jazn): the users are the
// ones added to it, as in the server's own UserManager; a web request's user is found by name.
package oracle.security.jazn.oc4j;

import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;

import javax.servlet.http.HttpServletRequest;

public class JAZNUserManager extends UserManager
{
  public User getUser(HttpServletRequest request, String name)
  {
    return getUser(name);
  }
}
