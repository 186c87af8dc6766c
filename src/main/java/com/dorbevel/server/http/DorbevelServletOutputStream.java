package com.dorbevel.server.http;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * The body stream of a response: bytes are kept in a buffer, and when it is full or flushed the
 * response is committed (its headers sent) and the buffer is sent as body. Once closed, whatever
 * is written is dropped.
 */
class DorbevelServletOutputStream extends ServletOutputStream
{
  DorbevelHttpServletResponse response;
  byte[]                      buffer;
  int                         count;
  boolean                     closed;

  DorbevelServletOutputStream(DorbevelHttpServletResponse response, int bufferSize)
  {
    this.response= response;
    this.buffer= new byte[bufferSize];
  }

  public void write(int b) throws IOException
  {
    if (closed)
      return;
    if (count == buffer.length)
      flushBuffer();
    buffer[count++]= (byte) b;
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    if (closed)
      return;
    while (len > 0)
    {
      if (count == buffer.length)
        flushBuffer();
      int n= Math.min(len, buffer.length - count);
      System.arraycopy(b, off, buffer, count, n);
      count+= n;
      off+= n;
      len-= n;
    }
  }

  public void flush() throws IOException
  {
    if (closed)
      return;
    flushBuffer();
  }

  private void flushBuffer() throws IOException
  {
    response.commit();
    if (count > 0)
      response.writeBody(buffer, 0, count);
    count= 0;
  }

  public void close() throws IOException
  {
    closeFinally();
  }

  /**
   * Sends what is buffered and closes the stream for good: the response takes no more body.
   */
  void closeFinally() throws IOException
  {
    if (closed)
      return;
    flushBuffer();
    closed= true;
  }

  /**
   * Drops what is buffered and not yet sent.
   */
  void resetBuffer()
  {
    count= 0;
  }

  void setBufferSize(int size)
  {
    if (size > buffer.length)
    {
      byte[] newBuffer= new byte[size];
      System.arraycopy(buffer, 0, newBuffer, 0, count);
      buffer= newBuffer;
    }
  }

  /**
   * Makes the stream ready for the next response on the same connection.
   */
  void setNewState()
  {
    count= 0;
    closed= false;
  }
}
