package oracle.j2ee.rmi;

import com.dorbevel.server.rmi.RMIClient;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * JNDI factory of ORMI contexts: PROVIDER_URL is ormi://host:port[/application] (ormis://,
 * lookup:ormi://, or local://application inside a server), SECURITY_PRINCIPAL and
 * SECURITY_CREDENTIALS the user to log in as. The contexts come from the process's RMIClient.
 */
public class RMIInitialContextFactory implements InitialContextFactory
{
  public Context getInitialContext(Hashtable environment) throws NamingException
  {
    return RMIClient.getInstance().getContext(environment == null ? new Hashtable() : environment);
  }
}
