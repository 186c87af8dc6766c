package com.dorbevel.server.http;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEventIntf;

/**
 * A servlet of a web application: its name, class and init parameters from web.xml, its instance
 * (a pool of instances for a SingleThreadModel servlet), and whether it is unavailable and until
 * when (-1: for good).
 */
public class ServletInstanceInfo implements ServletConfig
{
  HttpApplication application;
  String          name;
  String          className;
  Properties      initParameters= new Properties();
  int             loadOnStartup= -1;

  Servlet         servlet;
  boolean         singleThreaded;
  ArrayList       freeInstances= new ArrayList();

  boolean         unavailable;
  long            unavailableTime;
  String          unavailableReason;

  PhaseEventIntf  servicePhase;
  NounIntf        servletNoun;

  ServletInstanceInfo(HttpApplication application, String name, String className)
  {
    this.application= application;
    this.name= name;
    this.className= className;
  }

  public String getName()
  {
    return name;
  }

  public String getServletName()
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
   * Makes and initializes the servlet on its first use.
   */
  synchronized void init() throws ServletException
  {
    if (servlet != null)
      return;
    Servlet instance= newInstance();
    singleThreaded= instance instanceof SingleThreadModel;
    servlet= instance;
    if (singleThreaded)
      freeInstances.add(instance);
  }

  /**
   * Checks out an instance of a SingleThreadModel servlet: a free one, else a new one.
   */
  synchronized Servlet getInstance() throws ServletException
  {
    if (freeInstances.size() > 0)
      return (Servlet) freeInstances.remove(freeInstances.size() - 1);
    return newInstance();
  }

  synchronized void releaseInstance(Servlet instance)
  {
    freeInstances.add(instance);
  }

  private Servlet newInstance() throws ServletException
  {
    try
    {
      Servlet instance= (Servlet) application.getClassLoader().loadClass(className).newInstance();
      instance.init(this);
      return instance;
    }
    catch (ServletException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new ServletException("Error instantiating servlet '" + name + "' (" + className + "): " + e, e);
    }
  }

  synchronized void destroy()
  {
    if (servlet != null && !singleThreaded)
      servlet.destroy();
    for (int i= 0; i < freeInstances.size(); i++)
      ((Servlet) freeInstances.get(i)).destroy();
    servlet= null;
    freeInstances.clear();
  }
}
