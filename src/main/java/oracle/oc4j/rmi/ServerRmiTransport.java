/*
 * Wraps a connection the server has already accepted. It counts as connected from construction,
 * and connect() does nothing. Its link streams and its close are those of the NetworkConnection.
 */
package oracle.oc4j.rmi;

import com.dorbevel.net.NetworkConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The server end of an accepted ORMI connection.
 */
public class ServerRmiTransport extends RmiTransport
{
  private final NetworkConnection connection;

  public ServerRmiTransport(NetworkConnection connection)
  {
    this.connection = connection;
    // Set here because RmiTransport's stream getters return null while the transport is
    // unconnected.
    setConnected(true);
  }

  /**
   * The connection was accepted already.
   */
  public void connect()
  {
  }

  protected InputStream getLinkInputStream() throws IOException
  {
    return connection.getInputStream();
  }

  protected OutputStream getLinkOutputStream() throws IOException
  {
    return connection.getOutputStream();
  }

  protected void closeLink()
  {
    try
    {
      connection.close();
    }
    catch (IOException e)
    {
      // already closed
    }
  }

  public String toString()
  {
    return "ServerRmiTransport[" + connection + "]";
  }
}
