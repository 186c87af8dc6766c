/*
 * Holds one HTTP request as the container sees it and answers the servlet request API from that
 * state. The connector fills the request line fields, adds headers in arrival order, then calls
 * setBody, which must come after the headers because the body stream is bounded by the
 * Content-Length header. Dispatching pushes and pops dispatchers on a stack; the top decides
 * isForwarded and isIncluded, and the whole stack feeds the parameter map, which is rebuilt
 * whenever the stack differs from the one it was built for. Sessions are found through the
 * JSESSIONID cookie, and a new session's cookie is handed to the response.
 */
package com.dorbevel.server.http;

import com.dorbevel.security.User;
import com.dorbevel.util.ByteString;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A request of the web container. The connector fills in what the client sent (method, URI,
 * query string, protocol, headers, body); dispatching sets the application, servlet path and path
 * info, and keeps the dispatchers under way on a stack whose top tells whether the current call
 * is direct, a forward or an include.
 */
public abstract class DorbevelHttpServletRequest implements HttpServletRequest
{
  /**
   * One request per thread, so code without the request in hand can reach the one the current
   * thread is serving.
   */
  private static ThreadLocal threadRequest= new ThreadLocal();

  /** When set, debugBreakpointMethod is called at the points of a dispatch where a debugger may stop. */
  static boolean executeBreakpointMethods= Boolean.getBoolean("http.debugBreakpoints");

  /**
   * Cookie name that getRequestedSessionId looks for and getSession writes into the response's
   * Set-Cookie header.
   */
  static final String SESSION_COOKIE= "JSESSIONID";

  HttpApplication             application;
  HttpApplication             originalApplication;
  DorbevelHttpSession         session;
  DorbevelHttpServletResponse response;

  /** 0: the body was not read yet, 1: through getInputStream, 2: through getReader. */
  byte       inputFetchStatus;

  /**
   * Request line parts kept as ByteString; each getter converts to a String on every call and
   * returns null while unset.
   */
  ByteString method;
  ByteString protocol;
  ByteString requestURI;
  ByteString queryString;
  /**
   * Empty or unset servletPath reads as "" through getServletPath, while an unset pathInfo reads
   * as null.
   */
  ByteString servletPath;
  ByteString pathInfo;
  String     servletName;
  boolean    isContextRootRemovedInURI;

  /**
   * Each entry is a two-element String array {name, value}, kept in arrival order with repeated
   * names kept as separate entries.
   */
  ArrayList  headers= new ArrayList();
  /**
   * Holds only non-null values, since setAttribute removes the name when given null.
   */
  HashMap    attributes= new HashMap();
  /**
   * Parameter name to an ArrayList of its String values, built lazily by getParameters and dropped
   * by reset.
   */
  HashMap    parameters;
  /**
   * Copy of the dispatcher stack that parameters was built for; a different stack forces a
   * rebuild.
   */
  ArrayList  parametersDispatchers;
  /**
   * The raw name=value tokens of a form POST body, kept after the single read of the body so every
   * rebuild can parse them again.
   */
  ArrayList  bodyParameters;
  String     characterEncoding;

  DorbevelServletInputStream inputStream;
  BufferedReader             reader;

  User       remoteUser;
  /**
   * Stack of dispatchers under way, the last element being the current one.
   */
  ArrayList  dispatchers= new ArrayList();

  DorbevelFilterChain[]  filterChainCache;
  int                    filterChainCacheCount;
  Servlet                currentPostFilterServlet;
  FileRequestDispatcher  currentPostFilterFile;

  File            localizedFile;
  FileInformation localizedFileInformation;
  boolean         performingFormAuth;

  /**
   * Returns null on a thread that has not had a request set.
   */
  static DorbevelHttpServletRequest getThreadRequest()
  {
    return (DorbevelHttpServletRequest) threadRequest.get();
  }

  static void setThreadRequest(DorbevelHttpServletRequest request)
  {
    threadRequest.set(request);
  }

  /**
   * A place for a debugger to stop at during a dispatch; it does nothing itself.
   */
  static void debugBreakpointMethod()
  {
  }

  /**
   * Gives the request its body, read through the connector's stream up to the content length.
   */
  void setBody(InputStream body)
  {
    // getContentLength reads the header, so headers must be added before this call; a missing
    // header gives -1.
    inputStream= new DorbevelServletInputStream(body, getContentLength());
  }

  void pushDispatcher(OC4JRequestDispatcher dispatcher)
  {
    dispatchers.add(dispatcher);
  }

  void popDispatcher(OC4JRequestDispatcher dispatcher)
  {
    // The last occurrence is removed so that, when the same dispatcher is pushed more than once by
    // nested calls, the innermost push is the one undone; an unknown dispatcher leaves the stack
    // as is.
    int i= dispatchers.lastIndexOf(dispatcher);
    if (i >= 0)
      dispatchers.remove(i);
  }

  OC4JRequestDispatcher getCurrentDispatcher()
  {
    // An empty stack gives null, so isDirectCall, isForwarded and isIncluded are all false before
    // any dispatch.
    if (dispatchers.isEmpty())
      return null;
    return (OC4JRequestDispatcher) dispatchers.get(dispatchers.size() - 1);
  }

  boolean isDirectCall()
  {
    OC4JRequestDispatcher current= getCurrentDispatcher();
    return current != null && current.m_type == OC4JRequestDispatcher.TYPE_DIRECT;
  }

  boolean isForwarded()
  {
    OC4JRequestDispatcher current= getCurrentDispatcher();
    return current != null && current.m_type == OC4JRequestDispatcher.TYPE_FORWARD;
  }

  boolean isIncluded()
  {
    OC4JRequestDispatcher current= getCurrentDispatcher();
    return current != null && current.m_type == OC4JRequestDispatcher.TYPE_INCLUDE;
  }

  boolean isPerformingFormAuth()
  {
    return performingFormAuth;
  }

  /**
   * Notes the file that the request is served from.
   */
  void localize(File file, FileInformation information, boolean dispatch)
  {
    // The dispatch flag is not kept; only the file and its information are stored.
    localizedFile= file;
    localizedFileInformation= information;
  }

  User getUserPrincipalInternal()
  {
    return remoteUser;
  }

  void setRemoteUser(User user)
  {
    remoteUser= user;
  }

  /**
   * Clears what a request holds so the object can serve the next request on its connection.
   */
  public void reset()
  {
    application= null;
    originalApplication= null;
    session= null;
    inputFetchStatus= 0;
    method= null;
    protocol= null;
    requestURI= null;
    queryString= null;
    servletPath= null;
    pathInfo= null;
    servletName= null;
    isContextRootRemovedInURI= false;
    // The lists and maps are cleared in place rather than replaced, so the same objects serve the
    // next request.
    headers.clear();
    attributes.clear();
    parameters= null;
    parametersDispatchers= null;
    bodyParameters= null;
    characterEncoding= null;
    inputStream= null;
    reader= null;
    remoteUser= null;
    dispatchers.clear();
    currentPostFilterServlet= null;
    currentPostFilterFile= null;
    localizedFile= null;
    localizedFileInformation= null;
    performingFormAuth= false;
  }

  // Headers -------------------------------------------------------------------

  void addHeader(String name, String value)
  {
    headers.add(new String[] { name, value });
  }

  public String getHeader(String name)
  {
    // Names are matched case-insensitively and the first matching entry wins, e.g. headers
    // "Accept: a" then "accept: b" give "a".
    for (int i= 0; i < headers.size(); i++)
    {
      String[] header= (String[]) headers.get(i);
      if (header[0].equalsIgnoreCase(name))
        return header[1];
    }
    return null;
  }

  public Enumeration getHeaders(String name)
  {
    ArrayList values= new ArrayList();
    for (int i= 0; i < headers.size(); i++)
    {
      String[] header= (String[]) headers.get(i);
      if (header[0].equalsIgnoreCase(name))
        values.add(header[1]);
    }
    return Collections.enumeration(values);
  }

  public Enumeration getHeaderNames()
  {
    // Duplicates are removed with case-sensitive equals, so two spellings of one name that differ
    // only in case are both listed.
    ArrayList names= new ArrayList();
    for (int i= 0; i < headers.size(); i++)
    {
      String name= ((String[]) headers.get(i))[0];
      if (!names.contains(name))
        names.add(name);
    }
    return Collections.enumeration(names);
  }

  public int getIntHeader(String name)
  {
    String value= getHeader(name);
    // An absent header gives -1; a value that is not an integer makes Integer.parseInt throw
    // NumberFormatException.
    if (value == null)
      return -1;
    return Integer.parseInt(value.trim());
  }

  public long getDateHeader(String name)
  {
    String value= getHeader(name);
    if (value == null)
      return -1;
    try
    {
      // A new formatter is made per call since SimpleDateFormat keeps parse state; only the RFC
      // 1123 form parses, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
      return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value).getTime();
    }
    catch (ParseException e)
    {
      throw new IllegalArgumentException("Not a date: " + value);
    }
  }

  public Cookie[] getCookies()
  {
    ArrayList cookies= new ArrayList();
    for (Enumeration e= getHeaders("Cookie"); e.hasMoreElements();)
    {
      // Splits on both ';' and ',', so cookies from several Cookie headers and either separator
      // all end up in one list.
      StringTokenizer tokens= new StringTokenizer((String) e.nextElement(), ";,");
      while (tokens.hasMoreTokens())
      {
        String token= tokens.nextToken().trim();
        int eq= token.indexOf('=');
        // Skips tokens without '=' or with an empty name, and attributes such as "$Path"; e.g.
        // "a=1; $Path=/; b=\"x\"" yields a=1 and b=x once the quotes below are removed.
        if (eq <= 0 || token.startsWith("$"))
          continue;
        String value= token.substring(eq + 1).trim();
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
          value= value.substring(1, value.length() - 1);
        cookies.add(new Cookie(token.substring(0, eq).trim(), value));
      }
    }
    // No cookies gives null rather than an empty array, as the servlet API expects.
    if (cookies.isEmpty())
      return null;
    return (Cookie[]) cookies.toArray(new Cookie[cookies.size()]);
  }

  // Request line and paths ----------------------------------------------------

  public String getMethod()
  {
    return method == null ? null : method.toString();
  }

  public String getProtocol()
  {
    return protocol == null ? null : protocol.toString();
  }

  public String getRequestURI()
  {
    return requestURI == null ? null : requestURI.toString();
  }

  public StringBuffer getRequestURL()
  {
    StringBuffer url= new StringBuffer();
    String scheme= getScheme();
    int port= getServerPort();
    url.append(scheme).append("://").append(getServerName());
    if (!(("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)))
      url.append(':').append(port);
    url.append(getRequestURI());
    return url;
  }

  public String getQueryString()
  {
    return queryString == null ? null : queryString.toString();
  }

  public String getContextPath()
  {
    // No application yet means the root context, reported as "".
    return application == null ? "" : application.contextPath;
  }

  public String getServletPath()
  {
    return servletPath == null ? "" : servletPath.toString();
  }

  public String getPathInfo()
  {
    return pathInfo == null ? null : pathInfo.toString();
  }

  public String getPathTranslated()
  {
    String info= getPathInfo();
    if (info == null || application == null)
      return null;
    return application.getRealPath(info);
  }

  public String getRealPath(String path)
  {
    return application == null ? null : application.getRealPath(path);
  }

  public String getScheme()
  {
    return isSecure() ? "https" : "http";
  }

  public String getServerName()
  {
    // The name is taken from the Host header with any port removed, e.g. "example:8080" gives
    // "example"; no Host header gives null.
    String host= getHeader("Host");
    if (host == null)
      return null;
    int colon= host.indexOf(':');
    return colon < 0 ? host : host.substring(0, colon);
  }

  public String getRemoteHost()
  {
    return getRemoteAddr();
  }

  public int getRemotePort()
  {
    return -1;
  }

  public String getLocalName()
  {
    return getServerName();
  }

  public String getLocalAddr()
  {
    return null;
  }

  public int getLocalPort()
  {
    return getServerPort();
  }

  /**
   * A path not starting with "/" is taken relative to the current servlet path and path info.
   */
  public RequestDispatcher getRequestDispatcher(String path)
  {
    if (application == null || path == null)
      return null;
    if (!path.startsWith("/"))
    {
      // Example: servlet path "/a/b" with no path info and path "c.jsp" gives "/a/c.jsp"; a
      // current path without '/' leaves the relative path unchanged, since lastIndexOf gives -1
      // and the prefix is empty.
      String current= getServletPath() + (getPathInfo() == null ? "" : getPathInfo());
      path= current.substring(0, current.lastIndexOf('/') + 1) + path;
    }
    return application.getRequestDispatcher(path);
  }

  // Attributes ----------------------------------------------------------------

  public Object getAttribute(String name)
  {
    return attributes.get(name);
  }

  public Enumeration getAttributeNames()
  {
    // Enumerates a copy of the keys, so attributes may be set or removed while the enumeration is
    // in use.
    return Collections.enumeration(new ArrayList(attributes.keySet()));
  }

  public void setAttribute(String name, Object value)
  {
    if (value == null)
      attributes.remove(name);
    else
      attributes.put(name, value);
  }

  public void removeAttribute(String name)
  {
    attributes.remove(name);
  }

  // Body and parameters -------------------------------------------------------

  public String getCharacterEncoding()
  {
    // An encoding set through setCharacterEncoding takes precedence over the Content-Type header.
    if (characterEncoding != null)
      return characterEncoding;
    String type= getContentType();
    if (type != null)
    {
      int cs= type.toLowerCase().indexOf("charset=");
      if (cs >= 0)
        return type.substring(cs + 8).trim();
    }
    return null;
  }

  /**
   * An encoding this Java does not know throws UnsupportedEncodingException.
   */
  public void setCharacterEncoding(String env) throws UnsupportedEncodingException
  {
    "".getBytes(env);
    // Only reached when the encoding was accepted above, so the field never holds an unknown name.
    characterEncoding= env;
  }

  public int getContentLength()
  {
    String value= getHeader("Content-Length");
    if (value == null)
      return -1;
    // A missing header gives -1, which setBody passes on as the body length.
    return Integer.parseInt(value.trim());
  }

  public String getContentType()
  {
    return getHeader("Content-Type");
  }

  public ServletInputStream getInputStream()
  {
    // Status 2 means getReader already took the body; calling this method again after itself is
    // allowed and returns the same stream.
    if (inputFetchStatus == 2)
      throw new IllegalStateException("getReader() has already been called for this request");
    inputFetchStatus= 1;
    return inputStream;
  }

  public BufferedReader getReader() throws UnsupportedEncodingException
  {
    if (inputFetchStatus == 1)
      throw new IllegalStateException("getInputStream() has already been called for this request");
    // The reader is made once; the encoding in force at that moment is fixed for it, defaulting to
    // ISO-8859-1.
    if (reader == null)
    {
      inputFetchStatus= 2;
      String encoding= getCharacterEncoding();
      reader= new BufferedReader(new InputStreamReader(inputStream, encoding == null ? "ISO-8859-1" : encoding));
    }
    return reader;
  }

  public String getParameter(String name)
  {
    ArrayList values= (ArrayList) getParameters().get(name);
    // The first value in the list is the one from the latest forward or include, as getParameters
    // orders them.
    return values == null ? null : (String) values.get(0);
  }

  public Enumeration getParameterNames()
  {
    return Collections.enumeration(getParameters().keySet());
  }

  public String[] getParameterValues(String name)
  {
    ArrayList values= (ArrayList) getParameters().get(name);
    return values == null ? null : (String[]) values.toArray(new String[values.size()]);
  }

  public Map getParameterMap()
  {
    HashMap map= new HashMap();
    for (Iterator i= getParameters().keySet().iterator(); i.hasNext();)
    {
      String name= (String) i.next();
      // Each call builds a new map with fresh arrays, so callers may change it without touching
      // the request's parameters.
      map.put(name, getParameterValues(name));
    }
    return map;
  }

  /**
   * The parameters of the query strings of the forwards and includes under way, the latest first,
   * then those of the request's own (kept by the dispatcher at the bottom), then, for a form POST
   * whose body was not read otherwise, those of the body, which is read once.
   */
  private HashMap getParameters()
  {
    // ArrayList.equals compares element by element, so the cache is reused only while exactly the
    // same dispatchers are on the stack in the same order.
    if (parameters != null && dispatchers.equals(parametersDispatchers))
      return parameters;
    parameters= new HashMap();
    parametersDispatchers= new ArrayList(dispatchers);
    String encoding= getCharacterEncoding();
    if (encoding == null)
      encoding= "ISO-8859-1";
    try
    {
      // Walks from the top of the stack down; e.g. a request "?a=1" forwarded with "?a=2" gives
      // getParameterValues("a") = {"2", "1"}.
      for (int i= dispatchers.size() - 1; i >= 0; i--)
      {
        ByteString query= ((OC4JRequestDispatcher) dispatchers.get(i)).queryString;
        if (query != null)
          parseParameters(query.toString(), encoding);
      }
      String type= getContentType();
      // The body is parsed only for a urlencoded POST whose stream no caller has taken yet, and
      // only once, since bodyParameters stays set afterwards.
      if (bodyParameters == null && "POST".equals(getMethod()) && inputFetchStatus == 0 && inputStream != null
          && type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
      {
        // Marks the stream as taken so a later getReader throws instead of finding an empty body.
        inputFetchStatus= 1;
        ByteArrayOutputStream body= new ByteArrayOutputStream();
        byte[] buf= new byte[1024];
        int n;
        while ((n= inputStream.read(buf, 0, buf.length)) > 0)
          body.write(buf, 0, n);
        bodyParameters= new ArrayList();
        // ISO-8859-1 maps each byte to one char, so the tokens keep the raw bytes for URLDecoder
        // to decode with the request encoding.
        StringTokenizer tokens= new StringTokenizer(new String(body.toByteArray(), "ISO-8859-1"), "&");
        while (tokens.hasMoreTokens())
          bodyParameters.add(tokens.nextToken());
      }
      for (int i= 0; bodyParameters != null && i < bodyParameters.size(); i++)
        parseParameters((String) bodyParameters.get(i), encoding);
    }
    catch (IOException e)
    {
      // A failed body read is reported as an unchecked exception because the parameter getters
      // declare none.
      throw new IllegalStateException("Could not read the request parameters: " + e.getMessage());
    }
    return parameters;
  }

  private void parseParameters(String query, String encoding) throws UnsupportedEncodingException
  {
    // StringTokenizer skips empty tokens, so "a=1&&b=2" yields just a and b.
    StringTokenizer tokens= new StringTokenizer(query, "&");
    while (tokens.hasMoreTokens())
    {
      String pair= tokens.nextToken();
      int eq= pair.indexOf('=');
      String name;
      String value;
      try
      {
        name= URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), encoding);
        // A pair without '=' counts as a parameter with an empty value, e.g. "flag" gives flag =
        // "".
        value= eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), encoding);
      }
      catch (IllegalArgumentException e)
      {
        // a pair that is not URL-encoded is no parameter
        continue;
      }
      // Repeated names append to one list, keeping their order of appearance.
      ArrayList values= (ArrayList) parameters.get(name);
      if (values == null)
      {
        values= new ArrayList();
        parameters.put(name, values);
      }
      values.add(value);
    }
  }

  // Locale --------------------------------------------------------------------

  public Locale getLocale()
  {
    // getLocales always returns at least one locale, so nextElement cannot fail here.
    return (Locale) getLocales().nextElement();
  }

  public Enumeration getLocales()
  {
    ArrayList locales= new ArrayList();
    String accept= getHeader("Accept-Language");
    if (accept != null)
    {
      StringTokenizer tokens= new StringTokenizer(accept, ",");
      while (tokens.hasMoreTokens())
      {
        // Quality values after ';' are dropped and the header's own order is kept, e.g. "fr;q=0.5,
        // en-US" gives fr then en_US.
        String tag= tokens.nextToken().trim();
        int semi= tag.indexOf(';');
        if (semi >= 0)
          tag= tag.substring(0, semi).trim();
        if (tag.length() == 0 || "*".equals(tag))
          continue;
        int dash= tag.indexOf('-');
        locales.add(dash < 0 ? new Locale(tag) : new Locale(tag.substring(0, dash), tag.substring(dash + 1)));
      }
    }
    // Without a usable Accept-Language header the JVM default locale stands in.
    if (locales.isEmpty())
      locales.add(Locale.getDefault());
    return Collections.enumeration(locales);
  }

  // Security ------------------------------------------------------------------

  public String getAuthType()
  {
    // Without a logged-in user the auth type is null whatever the application uses.
    if (getUserPrincipalInternal() == null || application == null)
      return null;
    if (application.authenticator instanceof BasicHttpAuthenticator)
      return BASIC_AUTH;
    if (application.authenticator instanceof FormHttpAuthenticator)
      return FORM_AUTH;
    // Authenticators other than the basic and form ones report no auth type.
    return null;
  }

  public String getRemoteUser()
  {
    User user= getUserPrincipalInternal();
    return user == null ? null : user.getName();
  }

  public Principal getUserPrincipal()
  {
    return getUserPrincipalInternal();
  }

  public boolean isUserInRole(String role)
  {
    User user= getUserPrincipalInternal();
    return user != null && application != null && application.isUserInRole(user, role);
  }

  // Sessions ------------------------------------------------------------------

  public HttpSession getSession()
  {
    return getSession(true);
  }

  /**
   * The session the request's cookie names, else, when create is set, a new one whose cookie the
   * response will carry.
   */
  public HttpSession getSession(boolean create)
  {
    // A session already held is reused only while it is still valid; otherwise it is looked up
    // again.
    if (session != null && session.valid)
      return session;
    session= null;
    if (application == null)
      return null;
    String id= getRequestedSessionId();
    if (id != null)
      session= application.getSession(id);
    if (session == null && create)
    {
      session= application.createSession();
      // Falls back to the thread's response when none was attached to this request; with neither,
      // the session is made but no cookie is sent.
      DorbevelHttpServletResponse res= response != null ? response : DorbevelHttpServletResponse.getThreadResponse();
      if (res != null)
      {
        res.sessionCookiePrefix= (SESSION_COOKIE + "=").getBytes();
        // Example: session id "abc" in context "/shop" sends "JSESSIONID=abc; Path=/shop"; the
        // root context, whose path is "", uses "Path=/".
        res.sessionCookieValue= (session.id + "; Path=" + (application.contextPath.length() == 0 ? "/" : application.contextPath)).getBytes();
      }
    }
    // With create false and no session for the cookie, this is null.
    return session;
  }

  public String getRequestedSessionId()
  {
    Cookie[] cookies= getCookies();
    if (cookies == null)
      return null;
    for (int i= 0; i < cookies.length; i++)
      if (SESSION_COOKIE.equals(cookies[i].getName()))
        return cookies[i].getValue();
    return null;
  }

  public boolean isRequestedSessionIdValid()
  {
    String id= getRequestedSessionId();
    // Valid only when the application still knows the session the cookie names.
    return id != null && application != null && application.getSession(id) != null;
  }

  public boolean isRequestedSessionIdFromCookie()
  {
    // Session ids come only from cookies here, so any requested id is from a cookie and never from
    // the URL.
    return getRequestedSessionId() != null;
  }

  public boolean isRequestedSessionIdFromURL()
  {
    return false;
  }

  /**
   * @deprecated
   */
  public boolean isRequestedSessionIdFromUrl()
  {
    return false;
  }
}
