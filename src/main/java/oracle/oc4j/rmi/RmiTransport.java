package oracle.oc4j.rmi;

import com.dorbevel.io.ClassLoaderObjectInputStream;
import com.dorbevel.server.rmi.RMIOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The two object streams of one ORMI connection and the link beneath them. Every message is
 * written to the object output stream while holding its lock and ends with a flush; the
 * connection's single reader reads the object input stream. The server end opens its output
 * stream first and greets; the client reads the greeting before it opens its own output stream.
 */
public abstract class RmiTransport implements RmiCommandSource
{
  private RMIOutputStream out;
  private OutputStream rawOut;
  private ClassLoaderObjectInputStream in;
  private MessageIn messageIn;
  private volatile boolean connected;
  private String disconnectMessage = "Not connected";

  /**
   * Opens the link beneath the streams.
   */
  public abstract void connect() throws IOException;

  protected abstract InputStream getLinkInputStream() throws IOException;

  protected abstract OutputStream getLinkOutputStream() throws IOException;

  /**
   * Closes the link beneath the streams.
   */
  protected abstract void closeLink();

  protected void setConnected(boolean connected)
  {
    this.connected = connected;
  }

  public boolean isConnected()
  {
    return connected;
  }

  public void openOutputStream() throws IOException
  {
    rawOut = new BufferedOutputStream(getLinkOutputStream());
    out = new RMIOutputStream(rawOut);
    out.flush();
  }

  public void openInputStream() throws IOException
  {
    in = new ClassLoaderObjectInputStream(new BufferedInputStream(getLinkInputStream()), null);
    messageIn = new MessageIn(in);
  }

  public MessageIn receiveMessage() throws IOException
  {
    if (messageIn == null)
      throw new IOException("Not connected");
    return messageIn;
  }

  public ClassLoaderObjectInputStream getObjectInputStream()
  {
    return in;
  }

  /**
   * Null until the streams are open and after the connection ended.
   */
  public RMIOutputStream getObjectOutputStream()
  {
    return connected ? out : null;
  }

  public OutputStream getOutputStream()
  {
    return connected ? rawOut : null;
  }

  public void closeDataStreams()
  {
    connected = false;
    closeLink();
  }

  public void disconnect(String message)
  {
    setDisconnectMessage(message);
    closeDataStreams();
  }

  public String getDisconnectMessage()
  {
    return disconnectMessage;
  }

  public void setDisconnectMessage(String message)
  {
    disconnectMessage = message;
  }
}
