// Plain stand-in: carrying a client's JTA transaction to the server over ORMI is not rebuilt.
// This interceptor sends no transaction context and applies none; it only takes its place among
// the server's and client's interceptors.
package oracle.oc4j.transaction;

import com.dorbevel.server.rmi.InterceptorNotificationException;
import com.dorbevel.server.rmi.RMIConnection;
import com.dorbevel.server.rmi.RMIInterceptor;
import com.dorbevel.server.rmi.RMIInterceptorContext;

public class TransactionInterceptor implements RMIInterceptor
{
  private static final int s_identifier = TransactionInterceptor.class.getName().hashCode();

  public boolean isInterested(int command)
  {
    return RMIConnection.isMethodInvocationCommand(command);
  }

  public Object processSendRequest()
  {
    return null;
  }

  public void processReceiveRequest(Object context, RMIInterceptorContext metaContext)
  {
  }

  public Object processSendReply()
  {
    return null;
  }

  public void processReceiveReply(Object contextData)
  {
  }

  public void receiveException(Throwable th) throws InterceptorNotificationException
  {
  }

  public void sendException(Throwable th) throws InterceptorNotificationException
  {
  }

  public int getIdentifier()
  {
    return s_identifier;
  }
}
