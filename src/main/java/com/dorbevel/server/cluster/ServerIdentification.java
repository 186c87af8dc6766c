package com.dorbevel.server.cluster;

import com.dorbevel.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The host and ORMI port of one server, as sent to clients that ask which servers hold an
 * application.
 */
public class ServerIdentification
{
  private final String host;
  private final int port;

  public ServerIdentification(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  public void write(OutputStream out)
    throws IOException
  {
    IOUtils.writeUTF(out, host);
    IOUtils.writeCompressedInt(out, port);
  }

  public static ServerIdentification read(InputStream in)
    throws IOException
  {
    String host = IOUtils.readUTF(in);
    return new ServerIdentification(host, IOUtils.readCompressedInt(in));
  }

  public String toString()
  {
    return host + ":" + port;
  }
}
