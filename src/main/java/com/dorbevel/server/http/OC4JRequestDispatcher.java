package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import javax.servlet.RequestDispatcher;

/**
 * The base of the web container's request dispatchers: the application the target belongs to, the
 * kind of dispatch under way and the request URI, path info and query string it gives the target.
 */
public abstract class OC4JRequestDispatcher implements RequestDispatcher
{
  static final int TYPE_DIRECT  = 0;
  static final int TYPE_FORWARD = 1;
  static final int TYPE_INCLUDE = 2;

  HttpApplication application;
  boolean         m_isNamedDispatcher= false;
  int             m_type= TYPE_DIRECT;

  ByteString      requestURI;
  ByteString      pathInfo;
  ByteString      queryString;

  public boolean isNamedRequestDispatcher()
  {
    return m_isNamedDispatcher;
  }

  /**
   * The file system path of the application's root folder, or null without an application.
   */
  public String getContextPath()
  {
    if (application == null || application.rootDirectory == null)
      return null;
    return application.rootDirectory.getPath();
  }

  public void reset()
  {
    m_type= TYPE_DIRECT;
    requestURI= null;
    pathInfo= null;
    queryString= null;
  }
}
