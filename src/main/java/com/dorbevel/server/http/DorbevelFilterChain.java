package com.dorbevel.server.http;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * One link of a filter chain: its filter, and the next link. The last link hands on to
 * ResourceFilterChain.INSTANCE, which runs the resource itself.
 */
class DorbevelFilterChain implements FilterChain
{
  Filter              filter;
  DorbevelFilterChain next;

  public void doFilter(ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    if (next != null)
      filter.doFilter(request, response, next);
    else
      filter.doFilter(request, response, ResourceFilterChain.INSTANCE);
  }
}
