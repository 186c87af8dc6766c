/*
 * Opens and closes the socket beneath an ORMI client connection, and RmiTransport builds its
 * object streams on that socket's streams. connect() must run first: until then socket is null and
 * the stream getters throw NullPointerException, while closeLink() checks for null and does
 * nothing.
 */
package oracle.oc4j.rmi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The client end of an ORMI connection over a socket; a secure one (ormis) uses the default SSL
 * socket factory, which trusts through the javax.net.ssl.trustStore properties.
 */
public class ClientRmiTransport extends RmiTransport
{
  private final InetAddress address;
  private final int port;
  private final boolean secure;
  private Socket socket;

  ClientRmiTransport(InetAddress address, int port, boolean secure)
  {
    this.address = address;
    this.port = port;
    this.secure = secure;
  }

  public static RmiTransport createDirectTransport(InetAddress address, int port, boolean secure)
  {
    return new ClientRmiTransport(address, port, secure);
  }

  public void connect() throws IOException
  {
    socket = secure
      ? SSLSocketFactory.getDefault().createSocket(address, port)
      : new Socket(address, port);
    // Sends each flushed message at once, without waiting to join small writes.
    socket.setTcpNoDelay(true);
    // Set only after the socket exists, so a failed connect leaves the transport unconnected.
    setConnected(true);
  }

  protected InputStream getLinkInputStream() throws IOException
  {
    return socket.getInputStream();
  }

  protected OutputStream getLinkOutputStream() throws IOException
  {
    return socket.getOutputStream();
  }

  protected void closeLink()
  {
    try
    {
      if (socket != null)
        socket.close();
    }
    catch (IOException e)
    {
      // already closed
    }
  }

  public String toString()
  {
    return (secure ? "ormis://" : "ormi://") + address.getHostAddress() + ":" + port;
  }
}
