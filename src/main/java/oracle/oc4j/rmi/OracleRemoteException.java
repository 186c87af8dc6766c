package oracle.oc4j.rmi;

import java.rmi.RemoteException;

/**
 * A remote failure of the server's own, such as a naming change it could not send to its cluster.
 */
public class OracleRemoteException extends RemoteException
{
  public OracleRemoteException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
