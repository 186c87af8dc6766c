package com.dorbevel.server.http;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
 * A filter's configuration: its name, init parameters and application, and the filter instance
 * made from its class.
 */
class DorbevelFilterConfig implements FilterConfig
{
  HttpApplication application;
  Properties      initParameters;
  String          name;
  String          className;
  Filter          instance;
  long            loadTime= System.currentTimeMillis();

  DorbevelFilterConfig(HttpApplication application, Properties initParameters, String name, String className)
  {
    this.application= application;
    this.initParameters= initParameters == null ? new Properties() : initParameters;
    this.name= name;
    this.className= className;
  }

  public String getFilterName()
  {
    return name;
  }

  public ServletContext getServletContext()
  {
    return application;
  }

  public String getInitParameter(String name)
  {
    return initParameters.getProperty(name);
  }

  public Enumeration getInitParameterNames()
  {
    return initParameters.propertyNames();
  }

  /**
   * False when the filter's class file has changed since the filter was made.
   */
  boolean isUpToDate()
  {
    if (className == null)
      return true;
    URL url= application.getClassLoader().getResource(className.replace('.', '/') + ".class");
    if (url == null || !"file".equals(url.getProtocol()))
      return true;
    return new File(url.getPath()).lastModified() <= loadTime;
  }
}
