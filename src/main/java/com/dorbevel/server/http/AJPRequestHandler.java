package com.dorbevel.server.http;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.HTTPProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletResponse;

import oracle.j2ee.util.TraceLogger;

/**
 * Serves one AJP 1.3 connection from a web server: it reads FORWARD_REQUEST packets one after the
 * other, runs each request through the web application it is for and answers it with
 * SEND_HEADERS, SEND_BODY_CHUNK and END_RESPONSE packets. A CPING is answered with CPONG.
 * The system properties ajp.debug and ajp.io.debug trace the requests and the body reads.
 */
class AJPRequestHandler implements Runnable
{
  static final boolean AJP_DEBUG= Boolean.getBoolean("ajp.debug");
  static final boolean AJP_IO_DEBUG= Boolean.getBoolean("ajp.io.debug");

  static final int FORWARD_REQUEST = 2;
  static final int CPONG           = 9;
  static final int CPING           = 10;

  private static final String[] METHODS= { null, "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE",
    "PROPFIND", "PROPPATCH", "MKCOL", "COPY", "MOVE", "LOCK", "UNLOCK", "ACL", "REPORT",
    "VERSION-CONTROL", "CHECKIN", "CHECKOUT", "UNCHECKOUT", "SEARCH", "MKWORKSPACE", "UPDATE",
    "LABEL", "MERGE", "BASELINE-CONTROL", "MKACTIVITY" };

  private static final String[] HEADERS= { null, "accept", "accept-charset", "accept-encoding",
    "accept-language", "authorization", "connection", "content-type", "content-length", "cookie",
    "cookie2", "host", "pragma", "referer", "user-agent" };

  private static Logger m_traceLogger= TraceLogger.getLogger(AJPRequestHandler.class);

  private final WebSite site;
  private final Socket  socket;

  private byte[] packet;
  private int    pos;

  AJPRequestHandler(WebSite site, Socket socket)
  {
    this.site= site;
    this.socket= socket;
  }

  public void run()
  {
    try
    {
      InputStream in= new BufferedInputStream(socket.getInputStream());
      OutputStream out= new BufferedOutputStream(socket.getOutputStream());
      packet= new byte[HTTPProperties.getAjpPacketSize()];
      AJPHttpServletRequest request= new AJPHttpServletRequest();
      AJPHttpServletResponse response= new AJPHttpServletResponse(out);
      AJPBodyInputStream body= new AJPBodyInputStream(request, in, out, new byte[HTTPProperties.getAjpPacketSize()]);

      int type;
      while ((type= readPacket(in)) >= 0)
      {
        if (type == CPING)
        {
          out.write(new byte[] { 'A', 'B', 0, 1, CPONG });
          out.flush();
          continue;
        }
        if (type != FORWARD_REQUEST)
          break;
        request.reset();
        response.setNewState(out);
        body.setNewState(request, in, out);
        readRequest(request);
        request.response= response;
        request.setBody(body);
        if (!serve(request, response))
          break;
      }
    }
    catch (EOFException e)
    {
      // the web server closed the connection
    }
    catch (IOException e)
    {
      if (AJP_DEBUG)
        m_traceLogger.log(Level.FINE, "AJP: connection ended: " + e.getMessage(), e);
    }
    finally
    {
      DorbevelHttpServletRequest.setThreadRequest(null);
      DorbevelHttpServletResponse.setThreadResponse(null);
      site.closed(socket);
      try
      {
        socket.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  /**
   * Reads the next packet (0x12 0x34, the length, the payload) into packet; gives its type, or -1
   * at the end of the connection.
   */
  private int readPacket(InputStream in) throws IOException
  {
    int first= in.read();
    if (first < 0)
      return -1;
    int second= in.read();
    if (first != 0x12 || second != 0x34)
      throw new IOException("AJP: bad packet start " + first + " " + second);
    int length= (in.read() << 8) | in.read();
    if (length < 1 || length > packet.length)
      throw new IOException("AJP: bad packet length " + length);
    IOUtils.readFully(in, packet, 0, length);
    pos= 1;
    return packet[0] & 0xff;
  }

  /**
   * Fills the request from the FORWARD_REQUEST packet: method, protocol, URI, remote address and
   * host, server name and port, is_ssl, the headers, then the attributes up to 0xFF.
   */
  private void readRequest(AJPHttpServletRequest request) throws IOException
  {
    int method= readByte();
    request.protocol= readByteString();
    ByteString uri= readByteString();
    request.remoteAddress= readByteString();
    request.remoteHost= readByteString();
    request.serverName= readByteString();
    request.port= readInt();
    request.secure= readByte() != 0;
    if (method > 0 && method < METHODS.length)
      request.method= new ByteString(METHODS[method]);

    int headers= readInt();
    for (int i= 0; i < headers; i++)
    {
      String name;
      int code= readInt();
      if ((code & 0xff00) == 0xa000 && (code & 0xff) < HEADERS.length)
        name= HEADERS[code & 0xff];
      else
      {
        pos-= 2;
        name= readString();
      }
      request.addHeader(name, readString());
    }

    request.sslCertificate= new ArrayList();
    request.sslCipher= null;
    request.sslSession= null;
    request.queryString= null;
    for (int attribute= readByte(); attribute != 0xff; attribute= readByte())
    {
      switch (attribute)
      {
        case 0x03:
          request.remoteUserString= readByteString();
          break;
        case 0x05:
          request.queryString= readByteString();
          break;
        case 0x07:
          request.sslCertificate.add(readString());
          break;
        case 0x08:
          request.sslCipher= readByteString();
          break;
        case 0x09:
          request.sslSession= readByteString();
          break;
        case 0x0a:
          String name= readString();
          String value= readString();
          if ("unparsed_uri".equals(name))
            request.setUnparsedURI(value);
          else
            request.setAttribute(name, value);
          break;
        case 0x0b:
          request.setAttribute("javax.servlet.request.key_size", Integer.valueOf(readInt()));
          break;
        case 0x0d:
          request.method= readByteString();
          break;
        default:
          // context, servlet_path, auth_type, route, secret: a string the container does not use
          readString();
      }
    }
    request.requestURI= uri;
    if (AJP_DEBUG)
      m_traceLogger.log(Level.FINE, "AJP: " + request.getMethod() + " " + uri + (request.queryString == null ? "" : "?" + request.queryString) + " from " + request.getRemoteAddr());
  }

  /**
   * Runs the request through the web application bound at its URI; no application or servlet
   * gives 404, a servlet that cannot be made 503 (404 when for good) or 500. What the servlet
   * left of the body is read before the response ends; false when the body could not be read and
   * the connection must be closed.
   */
  private boolean serve(AJPHttpServletRequest request, AJPHttpServletResponse response) throws IOException
  {
    DorbevelHttpServletRequest.setThreadRequest(request);
    DorbevelHttpServletResponse.setThreadResponse(response);
    Thread thread= Thread.currentThread();
    ClassLoader previousLoader= thread.getContextClassLoader();
    try
    {
      String uri= request.requestURI.toString();
      HttpApplication application= site.findApplication(uri);
      ServletRequestDispatcher dispatcher= null;
      if (application != null)
      {
        request.application= application;
        String path= uri.substring(application.contextPath.length());
        dispatcher= application.getDispatcher(path.length() == 0 ? "/" : path, request.getQueryString());
      }
      if (dispatcher == null)
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      else
      {
        thread.setContextClassLoader(application.getClassLoader());
        dispatcher.forwardInternal(request, response);
      }
    }
    catch (UnavailableException e)
    {
      if (!response.isCommitted())
        response.sendError(e.isPermanent() ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getMessage());
    }
    catch (Throwable t)
    {
      log("Error serving " + request.getRequestURI(), t);
      if (!response.isCommitted())
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    finally
    {
      thread.setContextClassLoader(previousLoader);
      if (request.session != null)
        request.session.endRequest();
    }
    boolean reusable= request.inputStream.drain();
    response.finish();
    return reusable;
  }

  private static void log(String message, Throwable t)
  {
    ApplicationServer server= ApplicationServer.getInstance();
    if (server != null)
      server.log(message, t);
    else
      m_traceLogger.log(Level.WARNING, message, t);
  }

  private int readByte()
  {
    return packet[pos++] & 0xff;
  }

  private int readInt()
  {
    int i= ((packet[pos] & 0xff) << 8) | (packet[pos + 1] & 0xff);
    pos+= 2;
    return i;
  }

  /**
   * An AJP string: its length, its bytes and a 0 byte; the length 0xFFFF is null. The bytes are
   * copied, as the packet buffer is read into again.
   */
  private ByteString readByteString()
  {
    int length= readInt();
    if (length == 0xffff)
      return null;
    byte[] bytes= new byte[length];
    System.arraycopy(packet, pos, bytes, 0, length);
    pos+= length + 1;
    return new ByteString(bytes);
  }

  private String readString()
  {
    ByteString value= readByteString();
    return value == null ? null : value.toString();
  }
}
