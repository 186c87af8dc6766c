package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import javax.servlet.Filter;

/**
 * A filter mapping of web.xml as the dispatcher applies it: the request URI must start with start
 * and end with end where they are set, or the servlet must be the one named; the dispatcher
 * elements say on which kinds of dispatch the filter runs (REQUEST when none is given).
 */
class RuntimeFilterMapping
{
  String               filter;
  ByteString           start;
  ByteString           end;
  String               servletName;
  Filter               instance;
  DorbevelFilterConfig config;

  boolean dispatchRequest;
  boolean dispatchForward;
  boolean dispatchInclude;
  boolean dispatchError;

  /**
   * Maps the filter to a url-pattern of the application at contextPath: "/x/*" needs the URI to
   * start with contextPath + "/x", "*.ext" to end with ".ext", any other pattern to be exactly
   * contextPath + pattern.
   */
  RuntimeFilterMapping(String filter, String contextPath, String urlPattern, String servletName)
  {
    this.filter= filter;
    this.servletName= servletName;
    if (urlPattern != null)
    {
      if (urlPattern.startsWith("*."))
      {
        start= new ByteString(contextPath);
        end= new ByteString(urlPattern.substring(1));
      }
      else
      if (urlPattern.endsWith("/*"))
        start= new ByteString(contextPath + urlPattern.substring(0, urlPattern.length() - 2));
      else
      {
        start= new ByteString(contextPath + urlPattern);
        end= start;
      }
    }
  }

  /**
   * Sets the kinds of dispatch from web.xml's dispatcher elements; with none, REQUEST only.
   */
  void setDispatchers(String[] dispatchers)
  {
    if (dispatchers.length == 0)
    {
      dispatchRequest= true;
      return;
    }
    for (int i= 0; i < dispatchers.length; i++)
    {
      if ("REQUEST".equals(dispatchers[i]))
        dispatchRequest= true;
      else
      if ("FORWARD".equals(dispatchers[i]))
        dispatchForward= true;
      else
      if ("INCLUDE".equals(dispatchers[i]))
        dispatchInclude= true;
      else
      if ("ERROR".equals(dispatchers[i]))
        dispatchError= true;
    }
  }

  boolean doesDispatchRequest()
  {
    return dispatchRequest;
  }

  boolean doesDispatchForward()
  {
    return dispatchForward;
  }

  boolean doesDispatchInclude()
  {
    return dispatchInclude;
  }

  boolean doesDispatchError()
  {
    return dispatchError;
  }

  /**
   * The form login pages are requests of the client, so the filters of requests run on them.
   */
  boolean doesDispatcherFormAuth()
  {
    return dispatchRequest;
  }
}
