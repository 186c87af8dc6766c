package oracle.oc4j.rmi;

import com.dorbevel.net.NetworkConnection;
import com.dorbevel.security.User;
import com.dorbevel.server.rmi.RMIServer;
import com.dorbevel.server.rmi.RMIServerConnection;
import com.dorbevel.server.rmi.ServerRmiMessageHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;

/**
 * An ORMI connection to the server in this process (local:// contexts): two pipes instead of a
 * socket, the server end run by a server connection over the given message handler, logged in
 * as the given user without a password.
 */
public class LocalClientRmiTransport extends RmiTransport
{
  private final RMIServer server;
  private final ServerRmiMessageHandler handler;
  private final User user;
  private Pipe toServer;
  private Pipe toClient;

  public LocalClientRmiTransport(RMIServer server, ServerRmiMessageHandler handler, User user)
  {
    this.server = server;
    this.handler = handler;
    this.user = user;
  }

  public void connect() throws IOException
  {
    toServer = Pipe.open();
    toClient = Pipe.open();
    setConnected(true);
    RMIServerConnection.startLocalConnection(server, new PipeConnection(), handler, user);
  }

  protected InputStream getLinkInputStream()
  {
    return Channels.newInputStream(toClient.source());
  }

  protected OutputStream getLinkOutputStream()
  {
    return Channels.newOutputStream(toServer.sink());
  }

  protected void closeLink()
  {
    close(toServer);
    close(toClient);
  }

  private static void close(Pipe pipe)
  {
    if (pipe == null)
      return;
    try
    {
      pipe.sink().close();
      pipe.source().close();
    }
    catch (IOException e)
    {
      // already closed
    }
  }

  /**
   * The server's end of the two pipes.
   */
  class PipeConnection implements NetworkConnection
  {
    public InetAddress getInetAddress()
    {
      return RMIServer.LOCAL_ADDRESS;
    }

    public InputStream getInputStream()
    {
      return Channels.newInputStream(toServer.source());
    }

    public OutputStream getOutputStream()
    {
      return Channels.newOutputStream(toClient.sink());
    }

    public void close()
    {
      closeLink();
    }
  }
}
