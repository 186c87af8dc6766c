/*
 * Collects the status, headers, content type and body of one response and passes them to the
 * connector's subclass through writeHeaders and writeBody. Body bytes go into a
 * DorbevelServletOutputStream buffer, either directly or through a PrintWriter over it, and only
 * one of the two may be chosen per response. Content-Type is kept apart from the header list and
 * is appended with Content-Location and the session cookie by getHeadersToSend. Once committed,
 * the setters ignore changes, while reset, resetBuffer, setBufferSize, sendError and sendRedirect
 * throw; setNewState readies the object for the next request.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A response of the web container. Its status and headers are sent when it is committed, that is
 * when its body buffer first fills or is flushed; how they and the body reach the client is the
 * connector's subclass's part (commit, writeBody).
 */
public abstract class DorbevelHttpServletResponse implements HttpServletResponse
{
  /**
   * The response the current thread is serving, used by the request's getSession when it has no
   * response of its own.
   */
  private static ThreadLocal threadResponse= new ThreadLocal();

  /**
   * Body bytes buffered before the response is committed, unless setBufferSize changes it first.
   */
  static final int DEFAULT_BUFFER_SIZE= 8192;

  /** 0: neither chosen yet, 1: the output stream is in use, 2: the writer is in use. */
  byte outputFetchStatus;

  /**
   * Set together by the request's getSession and joined into one Set-Cookie header when the
   * headers are sent.
   */
  byte[] sessionCookiePrefix;
  byte[] sessionCookieValue;

  ByteString contentLocation;
  /** The Content-Type header as set by setHeader or addHeader. */
  String     contentTypeHeader;
  /** The content type as set by setContentType, without its charset. */
  String     contentType;
  String     characterEncoding;
  Locale     locale;

  /**
   * Defaults to 200 and returns to it on reset and setNewState.
   */
  int        status= SC_OK;
  String     statusMessage;
  /**
   * Each entry is a two-element String array {name, value}; Content-Type never appears here.
   */
  ArrayList  headers= new ArrayList();
  boolean    committed;

  /**
   * Made once per response object and reused across requests through setNewState.
   */
  DorbevelServletOutputStream out= new DorbevelServletOutputStream(this, DEFAULT_BUFFER_SIZE);
  PrintWriter                 writer;

  static DorbevelHttpServletResponse getThreadResponse()
  {
    return (DorbevelHttpServletResponse) threadResponse.get();
  }

  static void setThreadResponse(DorbevelHttpServletResponse response)
  {
    threadResponse.set(response);
  }

  /**
   * Sends the status line and headers, once.
   */
  void commit() throws IOException
  {
    if (committed)
      return;
    // The flag is set before writing, so the headers are never sent twice even if writeHeaders
    // fails part way.
    committed= true;
    writeHeaders();
  }

  abstract void writeHeaders() throws IOException;

  abstract void writeBody(byte[] b, int off, int len) throws IOException;

  /**
   * The headers to send: those set, then Content-Type, Content-Location and the session cookie.
   */
  ArrayList getHeadersToSend()
  {
    ArrayList all= new ArrayList(headers);
    String type= contentTypeHeader;
    // Example: contentType "text/html" with encoding "UTF-8" gives "text/html;charset=UTF-8"; a
    // Content-Type header set directly is sent as it stands.
    if (type == null && contentType != null)
      type= characterEncoding == null ? contentType : contentType + ";charset=" + characterEncoding;
    if (type != null)
      all.add(new String[] { "Content-Type", type });
    if (contentLocation != null)
      all.add(new String[] { "Content-Location", contentLocation.toString() });
    if (sessionCookieValue != null)
      all.add(new String[] { "Set-Cookie", new String(sessionCookiePrefix) + new String(sessionCookieValue) });
    return all;
  }

  PrintWriter getCurrentWriter()
  {
    return writer;
  }

  /**
   * Drops the writer in use, with whatever it holds unwritten.
   */
  void resetPrintWriter()
  {
    writer= null;
  }

  /**
   * Sends whatever the writer and the buffer hold, and ends the body.
   */
  void finish() throws IOException
  {
    // The writer is flushed first so its encoded characters reach the buffer before the stream
    // closes.
    if (writer != null)
      writer.flush();
    out.closeFinally();
  }

  /**
   * Makes the response ready for the next request on the same connection.
   */
  void setNewState()
  {
    // Unlike reset, this also clears the session cookie, Content-Location, the locale and the
    // committed flag, and resets the stream.
    outputFetchStatus= 0;
    sessionCookiePrefix= null;
    sessionCookieValue= null;
    contentLocation= null;
    contentTypeHeader= null;
    contentType= null;
    characterEncoding= null;
    locale= null;
    status= SC_OK;
    statusMessage= null;
    headers.clear();
    committed= false;
    writer= null;
    out.setNewState();
  }

  // ServletResponse ------------------------------------------------------------

  public String getCharacterEncoding()
  {
    // ISO-8859-1 is reported, and used by getWriter, while no encoding was set.
    return characterEncoding == null ? "ISO-8859-1" : characterEncoding;
  }

  public String getContentType()
  {
    if (contentTypeHeader != null)
      return contentTypeHeader;
    if (contentType == null)
      return null;
    return characterEncoding == null ? contentType : contentType + ";charset=" + characterEncoding;
  }

  public ServletOutputStream getOutputStream()
  {
    if (outputFetchStatus == 2)
      throw new IllegalStateException("getWriter() has already been called for this response");
    outputFetchStatus= 1;
    return out;
  }

  public PrintWriter getWriter() throws UnsupportedEncodingException
  {
    if (outputFetchStatus == 1)
      throw new IllegalStateException("getOutputStream() has already been called for this response");
    outputFetchStatus= 2;
    // The writer is made once; its encoding is the one in force now, and later
    // setCharacterEncoding calls are ignored since the status is then 2.
    if (writer == null)
      writer= new PrintWriter(new OutputStreamWriter(out, getCharacterEncoding()));
    return writer;
  }

  public void setCharacterEncoding(String charset)
  {
    // Ignored once the writer exists, because its encoding can no longer change.
    if (committed || outputFetchStatus == 2)
      return;
    characterEncoding= charset;
  }

  public void setContentLength(int len)
  {
    setHeader("Content-Length", String.valueOf(len));
  }

  public void setContentType(String type)
  {
    if (committed)
      return;
    if (type == null)
    {
      contentType= null;
      return;
    }
    // Example: "text/html; charset=UTF-8" gives type "text/html" and encoding "UTF-8"; a type
    // without charset leaves any earlier encoding in place.
    int semi= type.indexOf(';');
    if (semi < 0)
    {
      contentType= type.trim();
      return;
    }
    contentType= type.substring(0, semi).trim();
    int cs= type.toLowerCase().indexOf("charset=", semi);
    if (cs >= 0 && outputFetchStatus != 2)
      characterEncoding= type.substring(cs + 8).trim();
  }

  public void setBufferSize(int size)
  {
    // count is the number of bytes already buffered; the size may change only while the buffer is
    // empty.
    if (committed || out.count > 0)
      throw new IllegalStateException("Content has already been written");
    out.setBufferSize(size);
  }

  public int getBufferSize()
  {
    return out.buffer.length;
  }

  public void flushBuffer() throws IOException
  {
    // The writer goes first so its characters are in the buffer before the buffer is flushed.
    if (writer != null)
      writer.flush();
    out.flush();
  }

  public void resetBuffer()
  {
    if (committed)
      throw new IllegalStateException("Response has already been committed");
    out.resetBuffer();
  }

  public boolean isCommitted()
  {
    return committed;
  }

  public void reset()
  {
    // resetBuffer throws once committed, so a committed response is left unchanged; the session
    // cookie and locale are kept.
    resetBuffer();
    headers.clear();
    status= SC_OK;
    statusMessage= null;
    contentTypeHeader= null;
    contentType= null;
    characterEncoding= null;
    writer= null;
    outputFetchStatus= 0;
  }

  public void setLocale(Locale loc)
  {
    if (committed)
      return;
    locale= loc;
    // Content-Language uses hyphens, e.g. Locale en_US gives "en-US".
    setHeader("Content-Language", loc.toString().replace('_', '-'));
  }

  public Locale getLocale()
  {
    return locale == null ? Locale.getDefault() : locale;
  }

  // HttpServletResponse --------------------------------------------------------

  public void addCookie(Cookie cookie)
  {
    StringBuffer buf= new StringBuffer();
    buf.append(cookie.getName()).append('=').append(cookie.getValue() == null ? "" : cookie.getValue());
    if (cookie.getPath() != null)
      buf.append("; Path=").append(cookie.getPath());
    if (cookie.getDomain() != null)
      buf.append("; Domain=").append(cookie.getDomain());
    // Max-Age is written only for zero or more; a negative age, the Cookie default, means a cookie
    // for the browser session.
    if (cookie.getMaxAge() >= 0)
      buf.append("; Max-Age=").append(cookie.getMaxAge());
    if (cookie.getSecure())
      buf.append("; Secure");
    addHeader("Set-Cookie", buf.toString());
  }

  public boolean containsHeader(String name)
  {
    // Content-Type lives in its own fields rather than the header list, so it is checked there.
    if ("Content-Type".equalsIgnoreCase(name))
      return contentTypeHeader != null || contentType != null;
    return indexOfHeader(name) >= 0;
  }

  public String encodeURL(String url)
  {
    // URLs are returned unchanged because session ids travel only in the cookie.
    return url;
  }

  public String encodeRedirectURL(String url)
  {
    return url;
  }

  /**
   * @deprecated
   */
  public String encodeUrl(String url)
  {
    return url;
  }

  /**
   * @deprecated
   */
  public String encodeRedirectUrl(String url)
  {
    return url;
  }

  /**
   * Answers the status with a short HTML page naming it and the message; the response is then
   * closed.
   */
  public void sendError(int sc, String msg) throws IOException
  {
    if (committed)
      throw new IllegalStateException("Response has already been committed");
    // The buffered body and any writer are dropped, but headers already set stay and are sent with
    // the error page.
    out.resetBuffer();
    writer= null;
    status= sc;
    statusMessage= null;
    contentTypeHeader= null;
    contentType= "text/html";
    characterEncoding= null;
    String text= sc + (msg == null ? "" : " " + msg);
    // Example: 404 with "Not Found" gives a page titled "404 Not Found"; with no message only
    // "404".
    byte[] page= ("<html><head><title>" + text + "</title></head><body><h1>" + text + "</h1></body></html>\n").getBytes("ISO-8859-1");
    setContentLength(page.length);
    out.write(page, 0, page.length);
    // Closing ends the body, so nothing written afterwards is sent.
    out.closeFinally();
  }

  public void sendError(int sc) throws IOException
  {
    sendError(sc, null);
  }

  public void sendRedirect(String location) throws IOException
  {
    if (committed)
      throw new IllegalStateException("Response has already been committed");
    out.resetBuffer();
    // Status 302 with the location sent exactly as given; the buffered body is discarded.
    status= SC_MOVED_TEMPORARILY;
    setHeader("Location", location);
    out.closeFinally();
  }

  public void setDateHeader(String name, long date)
  {
    setHeader(name, formatDate(date));
  }

  public void addDateHeader(String name, long date)
  {
    addHeader(name, formatDate(date));
  }

  public void setHeader(String name, String value)
  {
    if (committed)
      return;
    // Content-Type is kept apart so getHeadersToSend can add it once, after the other headers.
    if ("Content-Type".equalsIgnoreCase(name))
    {
      contentTypeHeader= value;
      return;
    }
    int i= indexOfHeader(name);
    // Every entry with the name is removed, matched case-insensitively, before the new one is
    // added; a null value only removes.
    while (i >= 0)
    {
      headers.remove(i);
      i= indexOfHeader(name);
    }
    if (value != null)
      headers.add(new String[] { name, value });
  }

  public void addHeader(String name, String value)
  {
    if (committed)
      return;
    if ("Content-Type".equalsIgnoreCase(name))
    {
      contentTypeHeader= value;
      return;
    }
    // Repeated names are kept as separate entries, e.g. several Set-Cookie headers.
    headers.add(new String[] { name, value });
  }

  public void setIntHeader(String name, int value)
  {
    setHeader(name, String.valueOf(value));
  }

  public void addIntHeader(String name, int value)
  {
    addHeader(name, String.valueOf(value));
  }

  public void setStatus(int sc)
  {
    if (committed)
      return;
    status= sc;
    // A message from the deprecated setter is cleared so it does not outlive its status.
    statusMessage= null;
  }

  /**
   * @deprecated
   */
  public void setStatus(int sc, String sm)
  {
    if (committed)
      return;
    status= sc;
    statusMessage= sm;
  }

  private int indexOfHeader(String name)
  {
    for (int i= 0; i < headers.size(); i++)
      if (((String[]) headers.get(i))[0].equalsIgnoreCase(name))
        return i;
    return -1;
  }

  private static String formatDate(long date)
  {
    // A new formatter is made per call, always in GMT; e.g. 0 gives "Thu, 01 Jan 1970 00:00:00
    // GMT".
    SimpleDateFormat format= new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format.format(new Date(date));
  }
}
