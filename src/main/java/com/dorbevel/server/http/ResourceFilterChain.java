package com.dorbevel.server.http;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The end of every filter chain: it runs the resource the request was dispatched to, that is the
 * request's current post-filter servlet, or its post-filter file.
 */
class ResourceFilterChain implements FilterChain
{
  static final ResourceFilterChain INSTANCE= new ResourceFilterChain();

  public void doFilter(ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    DorbevelHttpServletRequest req= request instanceof DorbevelHttpServletRequest ? (DorbevelHttpServletRequest) request : DorbevelHttpServletRequest.getThreadRequest();

    if (req.currentPostFilterServlet != null)
      req.currentPostFilterServlet.service(request, response);
    else
    if (req.currentPostFilterFile != null)
      req.currentPostFilterFile.forward(request, response);
  }
}
