package oracle.oc4j.rmi;

import com.dorbevel.io.ClassLoaderObjectInputStream;

import java.io.IOException;

/**
 * Where an ORMI connection reads its commands from.
 */
public interface RmiCommandSource
{
  MessageIn receiveMessage() throws IOException;

  /**
   * The stream that the next command and its data are read from.
   */
  public static class MessageIn
  {
    private final ClassLoaderObjectInputStream in;

    public MessageIn(ClassLoaderObjectInputStream in)
    {
      this.in = in;
    }

    public ClassLoaderObjectInputStream getInputStream()
    {
      return in;
    }
  }
}
