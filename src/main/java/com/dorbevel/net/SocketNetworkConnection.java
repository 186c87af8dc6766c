/*
 * Adapts an accepted socket to NetworkConnection by passing the peer address, both streams,
 * closing and the text form straight to the one socket it holds.
 */
package com.dorbevel.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A NetworkConnection over an accepted socket.
 */
public class SocketNetworkConnection implements NetworkConnection
{
  private final Socket socket;

  public SocketNetworkConnection(Socket socket)
  {
    this.socket = socket;
  }

  public InetAddress getInetAddress()
  {
    return socket.getInetAddress();
  }

  public InputStream getInputStream() throws IOException
  {
    return socket.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException
  {
    return socket.getOutputStream();
  }

  /**
   * Closing the socket also closes the streams that getInputStream and getOutputStream returned.
   */
  public void close() throws IOException
  {
    socket.close();
  }

  public String toString()
  {
    return socket.toString();
  }
}
