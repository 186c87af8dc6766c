package com.dorbevel.server.http;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * A request body as the servlet reads it: the connector's stream, ended after the request's
 * content length.
 */
class DorbevelServletInputStream extends ServletInputStream
{
  InputStream in;
  int         remaining;
  /** Set when reading failed: the connection is then at no known place. */
  boolean     broken;

  DorbevelServletInputStream(InputStream in, int contentLength)
  {
    this.in= in;
    this.remaining= contentLength < 0 ? 0 : contentLength;
  }

  public int read() throws IOException
  {
    if (remaining <= 0)
      return -1;
    try
    {
      int b= in.read();
      if (b >= 0)
        remaining--;
      return b;
    }
    catch (IOException e)
    {
      broken= true;
      throw e;
    }
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (remaining <= 0)
      return -1;
    if (len > remaining)
      len= remaining;
    try
    {
      int n= in.read(b, off, len);
      if (n > 0)
        remaining-= n;
      return n;
    }
    catch (IOException e)
    {
      broken= true;
      throw e;
    }
  }

  public int available()
  {
    return remaining;
  }

  /**
   * Reads and drops what the servlet left unread, so the connection is at the next request; false
   * when an earlier read failed and the connection cannot serve another one.
   */
  boolean drain() throws IOException
  {
    if (broken)
      return false;
    byte[] buf= new byte[1024];
    while (read(buf, 0, buf.length) > 0)
      ;
    return true;
  }
}
