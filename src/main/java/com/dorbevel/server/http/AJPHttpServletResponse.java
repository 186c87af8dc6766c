package com.dorbevel.server.http;

import com.dorbevel.util.HTTPProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A response sent to the web server over AJP 1.3: the status and headers in a SEND_HEADERS packet,
 * the body in SEND_BODY_CHUNK packets of at most the packet size, and END_RESPONSE at the end.
 */
public class AJPHttpServletResponse extends DorbevelHttpServletResponse
{
  static final byte SEND_BODY_CHUNK = 3;
  static final byte SEND_HEADERS    = 4;
  static final byte END_RESPONSE    = 5;

  /** The body bytes one SEND_BODY_CHUNK packet holds: the packet less its header, type, length and end byte. */
  static final int MAX_CHUNK_SIZE= HTTPProperties.getAjpPacketSize() - 8;

  private OutputStream ajpOut;
  private boolean      closeBuffer;

  AJPHttpServletResponse(OutputStream ajpOut)
  {
    this.ajpOut= ajpOut;
  }

  /**
   * Once set, the response takes no more body: a forward has closed it.
   */
  void setCloseBuffer(boolean closeBuffer)
  {
    this.closeBuffer= closeBuffer;
  }

  void setNewState(OutputStream ajpOut)
  {
    this.ajpOut= ajpOut;
    closeBuffer= false;
    setNewState();
  }

  void writeHeaders() throws IOException
  {
    ArrayList all= getHeadersToSend();
    ByteArrayOutputStream packet= new ByteArrayOutputStream();
    packet.write(SEND_HEADERS);
    writeInt(packet, status);
    writeString(packet, statusMessage == null ? getReasonPhrase(status) : statusMessage);
    writeInt(packet, all.size());
    for (int i= 0; i < all.size(); i++)
    {
      String[] header= (String[]) all.get(i);
      writeString(packet, header[0]);
      writeString(packet, header[1]);
    }
    writePacket(packet.toByteArray());
  }

  void writeBody(byte[] b, int off, int len) throws IOException
  {
    if (closeBuffer)
      return;
    while (len > 0)
    {
      int n= Math.min(len, MAX_CHUNK_SIZE);
      byte[] payload= new byte[n + 4];
      payload[0]= SEND_BODY_CHUNK;
      payload[1]= (byte) (n >> 8);
      payload[2]= (byte) n;
      System.arraycopy(b, off, payload, 3, n);
      writePacket(payload);
      off+= n;
      len-= n;
    }
  }

  /**
   * Ends the body and sends END_RESPONSE, telling the web server that the connection can be
   * reused.
   */
  void finish() throws IOException
  {
    super.finish();
    writePacket(new byte[] { END_RESPONSE, 1 });
    ajpOut.flush();
  }

  private void writePacket(byte[] payload) throws IOException
  {
    ajpOut.write('A');
    ajpOut.write('B');
    ajpOut.write(payload.length >> 8);
    ajpOut.write(payload.length & 0xff);
    ajpOut.write(payload);
  }

  private static void writeInt(ByteArrayOutputStream out, int i)
  {
    out.write(i >> 8);
    out.write(i & 0xff);
  }

  private static void writeString(ByteArrayOutputStream out, String s) throws IOException
  {
    byte[] bytes= s.getBytes("UTF-8");
    writeInt(out, bytes.length);
    out.write(bytes);
    out.write(0);
  }

  private static String getReasonPhrase(int status)
  {
    switch (status)
    {
      case SC_OK: return "OK";
      case SC_MOVED_TEMPORARILY: return "Moved Temporarily";
      case SC_NOT_MODIFIED: return "Not Modified";
      case SC_BAD_REQUEST: return "Bad Request";
      case SC_UNAUTHORIZED: return "Unauthorized";
      case SC_FORBIDDEN: return "Forbidden";
      case SC_NOT_FOUND: return "Not Found";
      case SC_INTERNAL_SERVER_ERROR: return "Internal Server Error";
      case SC_SERVICE_UNAVAILABLE: return "Service Unavailable";
      default: return String.valueOf(status);
    }
  }
}
