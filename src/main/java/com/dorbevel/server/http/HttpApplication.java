/*
 * Holds one web module and serves as its ServletContext. The constructor parses WEB-INF/web.xml
 * into tables of context parameters, servlets, URL mappings, filters, filter mappings, listeners,
 * session timeout and authenticator. start then tells context listeners and makes load-on-startup
 * servlets; destroy and reset take instances down again, and getFilterConfig and getDispatcher
 * rebuild them lazily. getDispatcher resolves a path against the mappings into a
 * ServletRequestDispatcher, and sessions live in a map keyed by random ids that is locked on every
 * access. Resource lookups resolve paths against the module's root directory.
 */
package com.dorbevel.server.http;

import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequestListener;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dms.instrument.NounIntf;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A web module of an application, bound at a context root of a web site. Its WEB-INF/web.xml
 * gives its servlets and their mappings, its filters and filter mappings, its listeners, its
 * session timeout and its login-config; its classes are loaded by the application's class loader.
 */
public class HttpApplication implements ServletContext, ContextContainer
{
  /**
   * One shared generator supplies the random bits of every session id.
   */
  private static final SecureRandom random= new SecureRandom();

  Application   owner;
  String        name;
  String        contextPath;
  File          rootDirectory;
  ClassLoader   classLoader;

  HttpApplicationConfig config= new HttpApplicationConfig();

  boolean                  autoJoinSession;
  boolean                  development;
  /**
   * Left null rather than empty when web.xml names no request listener.
   */
  ServletRequestListener[] requestListeners;
  /**
   * Left null when web.xml has no filter-mapping; otherwise url-pattern mappings first, then
   * servlet-name ones.
   */
  RuntimeFilterMapping[]   filterMappings;
  Filter                   securityFilter;
  boolean                  securityFilterInited;
  /**
   * Holds a BasicHttpAuthenticator or FormHttpAuthenticator, or null without a login-config or
   * with another auth-method.
   */
  Object                   authenticator;

  Properties    initParameters= new Properties();
  /**
   * Maps servlet-name to its ServletInstanceInfo; a repeated name replaces the earlier one.
   */
  HashMap       servlets= new HashMap();
  /**
   * Each entry is a two-element array {url-pattern, servlet-name} in the file's order.
   */
  ArrayList     servletMappings= new ArrayList();
  HashMap       filters= new HashMap();
  ArrayList     contextListeners= new ArrayList();
  HashMap       attributes= new HashMap();
  /**
   * Maps session id to session; every access locks this map itself.
   */
  HashMap       sessions= new HashMap();
  /**
   * In seconds; web.xml gives minutes, so 20 there becomes 1200 here.
   */
  int           sessionTimeout= 30 * 60;
  String        displayName;
  NounIntf      servletsNoun;

  /**
   * Reads the module's WEB-INF/web.xml; contextPath is "" for the root, else "/name".
   */
  public HttpApplication(Application owner, String name, String contextPath, File rootDirectory, ClassLoader classLoader)
    throws InstantiationException
  {
    this.owner= owner;
    this.name= name;
    this.contextPath= contextPath;
    this.rootDirectory= rootDirectory;
    this.classLoader= classLoader;
    File webXml= new File(rootDirectory, "WEB-INF/web.xml");
    // Without web.xml all tables stay empty and no path maps to a servlet.
    if (webXml.isFile())
      readWebXml(webXml);
  }

  private void readWebXml(File webXml) throws InstantiationException
  {
    Element root;
    try
    {
      // Any parse failure becomes an InstantiationException carrying only the message text.
      root= DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(webXml).getDocumentElement();
    }
    catch (Exception e)
    {
      throw new InstantiationException("Unable to read " + webXml + ": " + e.getMessage());
    }
    displayName= getText(root, "display-name");

    // getElementsByTagName searches all descendants, not just direct children.
    NodeList nodes= root.getElementsByTagName("context-param");
    for (int i= 0; i < nodes.getLength(); i++)
      initParameters.setProperty(getText((Element) nodes.item(i), "param-name"), getText((Element) nodes.item(i), "param-value"));

    nodes= root.getElementsByTagName("servlet");
    for (int i= 0; i < nodes.getLength(); i++)
    {
      Element element= (Element) nodes.item(i);
      ServletInstanceInfo info= new ServletInstanceInfo(this, getText(element, "servlet-name"), getText(element, "servlet-class"));
      info.initParameters= getInitParams(element);
      String loadOnStartup= getText(element, "load-on-startup");
      // An absent or empty load-on-startup leaves the info's default; non-numeric text throws
      // NumberFormatException out of the constructor.
      if (loadOnStartup != null && loadOnStartup.length() > 0)
        info.loadOnStartup= Integer.parseInt(loadOnStartup);
      servlets.put(info.name, info);
    }

    nodes= root.getElementsByTagName("servlet-mapping");
    for (int i= 0; i < nodes.getLength(); i++)
    {
      Element element= (Element) nodes.item(i);
      String servletName= getText(element, "servlet-name");
      NodeList patterns= element.getElementsByTagName("url-pattern");
      for (int j= 0; j < patterns.getLength(); j++)
        servletMappings.add(new String[] { patterns.item(j).getTextContent().trim(), servletName });
    }

    nodes= root.getElementsByTagName("filter");
    for (int i= 0; i < nodes.getLength(); i++)
    {
      Element element= (Element) nodes.item(i);
      String filterName= getText(element, "filter-name");
      filters.put(filterName, new DorbevelFilterConfig(this, getInitParams(element), filterName, getText(element, "filter-class")));
    }

    // url-pattern mappings come first, then servlet-name ones, each in the file's order
    ArrayList mappings= new ArrayList();
    ArrayList byName= new ArrayList();
    nodes= root.getElementsByTagName("filter-mapping");
    for (int i= 0; i < nodes.getLength(); i++)
    {
      Element element= (Element) nodes.item(i);
      String filterName= getText(element, "filter-name");
      String[] dispatchers= getTexts(element, "dispatcher");
      String[] patterns= getTexts(element, "url-pattern");
      String[] servletNames= getTexts(element, "servlet-name");
      // A mapping naming both patterns and servlets yields one RuntimeFilterMapping for each, all
      // with the same dispatcher list.
      for (int j= 0; j < patterns.length; j++)
      {
        RuntimeFilterMapping mapping= new RuntimeFilterMapping(filterName, contextPath, patterns[j], null);
        mapping.setDispatchers(dispatchers);
        mappings.add(mapping);
      }
      for (int j= 0; j < servletNames.length; j++)
      {
        RuntimeFilterMapping mapping= new RuntimeFilterMapping(filterName, contextPath, null, servletNames[j]);
        mapping.setDispatchers(dispatchers);
        byName.add(mapping);
      }
    }
    mappings.addAll(byName);
    if (!mappings.isEmpty())
      filterMappings= (RuntimeFilterMapping[]) mappings.toArray(new RuntimeFilterMapping[mappings.size()]);

    ArrayList listeners= new ArrayList();
    String[] listenerClasses= getTexts(root, "listener-class");
    for (int i= 0; i < listenerClasses.length; i++)
    {
      Object listener;
      try
      {
        // The class needs a public no-argument constructor; any failure stops the whole
        // application from being built.
        listener= classLoader.loadClass(listenerClasses[i]).newInstance();
      }
      catch (Exception e)
      {
        throw new InstantiationException("Unable to create listener " + listenerClasses[i] + " of web application " + name + ": " + e);
      }
      // A listener implementing both interfaces lands in both lists; one implementing neither is
      // dropped.
      if (listener instanceof ServletRequestListener)
        listeners.add(listener);
      if (listener instanceof ServletContextListener)
        contextListeners.add(listener);
    }
    if (!listeners.isEmpty())
      requestListeners= (ServletRequestListener[]) listeners.toArray(new ServletRequestListener[listeners.size()]);

    String timeout= getText(root, "session-timeout");
    if (timeout != null && timeout.length() > 0)
      sessionTimeout= Integer.parseInt(timeout) * 60;

    nodes= root.getElementsByTagName("login-config");
    // Only the first login-config counts.
    if (nodes.getLength() > 0)
    {
      Element element= (Element) nodes.item(0);
      String authMethod= getText(element, "auth-method");
      if ("BASIC".equals(authMethod))
        authenticator= new BasicHttpAuthenticator(getText(element, "realm-name"));
      else
      if ("FORM".equals(authMethod))
        authenticator= new FormHttpAuthenticator(getText(element, "form-login-page"), getText(element, "form-error-page"));
    }
  }

  private static Properties getInitParams(Element element)
  {
    Properties params= new Properties();
    NodeList nodes= element.getElementsByTagName("init-param");
    for (int i= 0; i < nodes.getLength(); i++)
      params.setProperty(getText((Element) nodes.item(i), "param-name"), getText((Element) nodes.item(i), "param-value"));
    return params;
  }

  private static String getText(Element element, String tagName)
  {
    NodeList nodes= element.getElementsByTagName(tagName);
    // Returns the trimmed text of the first matching descendant, or null when there is none.
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
  }

  private static String[] getTexts(Element element, String tagName)
  {
    NodeList nodes= element.getElementsByTagName(tagName);
    String[] texts= new String[nodes.getLength()];
    for (int i= 0; i < texts.length; i++)
      texts[i]= nodes.item(i).getTextContent().trim();
    return texts;
  }

  /**
   * Tells the context listeners and makes the servlets marked load-on-startup.
   */
  void start() throws ServletException
  {
    // Context listeners run first, in file order, before any servlet is initialized.
    for (int i= 0; i < contextListeners.size(); i++)
      ((ServletContextListener) contextListeners.get(i)).contextInitialized(new ServletContextEvent(this));
    for (Iterator i= servlets.values().iterator(); i.hasNext();)
    {
      ServletInstanceInfo info= (ServletInstanceInfo) i.next();
      // Servlets load in the map's iteration order, not sorted by their load-on-startup values.
      if (info.loadOnStartup >= 0)
        info.init();
    }
  }

  /**
   * Destroys the servlets and filters, then tells the context listeners.
   */
  void destroy()
  {
    // Instances are destroyed before listeners hear contextDestroyed, and listeners are told in
    // reverse file order.
    reset();
    for (int i= contextListeners.size() - 1; i >= 0; i--)
      ((ServletContextListener) contextListeners.get(i)).contextDestroyed(new ServletContextEvent(this));
    synchronized (sessions)
    {
      sessions.clear();
    }
  }

  /**
   * Destroys the servlet and filter instances, which are made again on their next use.
   */
  synchronized void reset()
  {
    for (Iterator i= servlets.values().iterator(); i.hasNext();)
      ((ServletInstanceInfo) i.next()).destroy();
    for (Iterator i= filters.values().iterator(); i.hasNext();)
    {
      DorbevelFilterConfig filterConfig= (DorbevelFilterConfig) i.next();
      if (filterConfig.instance != null)
        filterConfig.instance.destroy();
      // A null instance makes getFilterConfig create and initialize a fresh filter on its next
      // call.
      filterConfig.instance= null;
    }
    for (int i= 0; filterMappings != null && i < filterMappings.length; i++)
    {
      // Clearing the cached instance and config keeps the mappings from holding the destroyed
      // filter.
      filterMappings[i].instance= null;
      filterMappings[i].config= null;
    }
  }

  /**
   * The configuration of the named filter, with its instance made and initialized on first use.
   */
  synchronized DorbevelFilterConfig getFilterConfig(String filterName) throws InstantiationException
  {
    DorbevelFilterConfig filterConfig= (DorbevelFilterConfig) filters.get(filterName);
    if (filterConfig == null)
      throw new InstantiationException("No filter named " + filterName + " in web application " + name);
    // The method is synchronized, so concurrent first uses make one instance; instance is set only
    // after init succeeds, so a failing filter is tried again next time.
    if (filterConfig.instance == null)
    {
      try
      {
        Filter filter= (Filter) classLoader.loadClass(filterConfig.className).newInstance();
        filter.init(filterConfig);
        filterConfig.loadTime= System.currentTimeMillis();
        filterConfig.instance= filter;
      }
      catch (Exception e)
      {
        throw new InstantiationException("Unable to create filter " + filterName + " (" + filterConfig.className + "): " + e);
      }
    }
    return filterConfig;
  }

  /**
   * The dispatcher for a path of this application (after its context path), chosen by web.xml's
   * servlet mappings: an exact pattern, else the longest "/prefix/*", else "*.extension", else
   * the default "/". Null when none matches. The servlet is made on first use.
   */
  ServletRequestDispatcher getDispatcher(String path, String query) throws ServletException
  {
    String exactName= null;
    String prefix= null;
    String prefixName= null;
    String extensionName= null;
    String defaultName= null;
    // One pass keeps the last exact, extension and default match, but the longest prefix; among
    // equal-length prefixes the first one stays because the test is strictly longer.
    for (int i= 0; i < servletMappings.size(); i++)
    {
      String[] mapping= (String[]) servletMappings.get(i);
      String pattern= mapping[0];
      if (pattern.equals(path))
        exactName= mapping[1];
      else
      if (pattern.endsWith("/*"))
      {
        String start= pattern.substring(0, pattern.length() - 2);
        if ((path.equals(start) || path.startsWith(start + "/")) && (prefix == null || start.length() > prefix.length()))
        {
          prefix= start;
          prefixName= mapping[1];
        }
      }
      else
      if (pattern.startsWith("*."))
      {
        // Only the last path segment is tested: "*.jsp" checks for ".jsp", so "/a/b.jsp" matches.
        if (path.substring(path.lastIndexOf('/') + 1).endsWith(pattern.substring(1)))
          extensionName= mapping[1];
      }
      else
      if (pattern.equals("/"))
        defaultName= mapping[1];
    }

    String servletName;
    String servletPath= path;
    String pathInfo= null;
    if (exactName != null)
      servletName= exactName;
    else
    if (prefixName != null)
    {
      servletName= prefixName;
      servletPath= prefix;
      if (path.length() > prefix.length())
        pathInfo= path.substring(prefix.length());
    }
    else
    if (extensionName != null)
      servletName= extensionName;
    else
      servletName= defaultName;
    if (servletName == null)
      return null;

    // A mapping to a servlet-name with no servlet element also gives null.
    ServletInstanceInfo info= (ServletInstanceInfo) servlets.get(servletName);
    if (info == null)
      return null;
    info.init();

    ServletRequestDispatcher dispatcher= ServletRequestDispatcher.getDispatcher(this);
    dispatcher.info= info;
    // The request URI carries the context path: context "/shop" and path "/cart" give
    // "/shop/cart".
    dispatcher.requestURI= new ByteString(contextPath + path);
    dispatcher.servletPath= new ByteString(servletPath);
    dispatcher.pathInfo= pathInfo == null ? null : new ByteString(pathInfo);
    dispatcher.queryString= query == null ? null : new ByteString(query);
    return dispatcher;
  }

  // Sessions ------------------------------------------------------------------

  DorbevelHttpSession createSession()
  {
    // 128 random bits written in hex; leading zeros are dropped, so ids can be shorter than 32
    // digits.
    String id= new BigInteger(128, random).toString(16);
    DorbevelHttpSession session= new DorbevelHttpSession(this, id, sessionTimeout);
    synchronized (sessions)
    {
      sessions.put(id, session);
    }
    return session;
  }

  /**
   * The live session of that id; an expired one is dropped.
   */
  DorbevelHttpSession getSession(String id)
  {
    synchronized (sessions)
    {
      DorbevelHttpSession session= (DorbevelHttpSession) sessions.get(id);
      // Expiry is checked here on lookup, and an expired session found this way leaves the table.
      if (session != null && session.isExpired(System.currentTimeMillis()))
      {
        sessions.remove(id);
        return null;
      }
      return session;
    }
  }

  void removeSession(String id)
  {
    synchronized (sessions)
    {
      sessions.remove(id);
    }
  }

  // Container ----------------------------------------------------------------

  HttpApplicationConfig getConfig()
  {
    return config;
  }

  ClassLoader getClassLoader()
  {
    return classLoader;
  }

  public Application getApplication()
  {
    return owner;
  }

  UserManager getUserManager()
  {
    // With no owning application there is no user manager.
    return owner == null ? null : owner.getUserManager();
  }

  /**
   * The users of this server hold permissions, not roles, so no user is in a role.
   */
  boolean isUserInRole(User user, String role)
  {
    return false;
  }

  NounIntf getServletsNoun()
  {
    // The noun is created on the first call and reused afterwards.
    if (servletsNoun == null)
      servletsNoun= ApplicationServer.nounFactory().create(ApplicationServer.nounFactory().create(null, name, "oc4j_webapp"), "servlets", "oc4j_servlets");
    return servletsNoun;
  }

  // ServletContext ------------------------------------------------------------

  public String getContextPath()
  {
    return contextPath;
  }

  public ServletContext getContext(String uripath)
  {
    // Any path starting with the context path yields this application; with the root context ""
    // that is every non-null path.
    return uripath != null && uripath.startsWith(contextPath) ? this : null;
  }

  public int getMajorVersion()
  {
    return 2;
  }

  public int getMinorVersion()
  {
    return 5;
  }

  public String getMimeType(String file)
  {
    // The type is guessed from the file name's extension.
    return URLConnection.guessContentTypeFromName(file);
  }

  public Set getResourcePaths(String path)
  {
    File directory= new File(rootDirectory, path);
    String[] names= directory.list();
    // File.list returns null when the path is no directory.
    if (names == null)
      return null;
    Set paths= new HashSet();
    // "/WEB-INF" lists entries like "/WEB-INF/web.xml" and "/WEB-INF/classes/", directories ending
    // in "/".
    String base= path.endsWith("/") ? path : path + "/";
    for (int i= 0; i < names.length; i++)
      paths.add(base + names[i] + (new File(directory, names[i]).isDirectory() ? "/" : ""));
    return paths;
  }

  public URL getResource(String path) throws MalformedURLException
  {
    File file= new File(rootDirectory, path);
    // exists() is true for directories too, so a directory also yields a URL.
    return file.exists() ? file.toURI().toURL() : null;
  }

  public InputStream getResourceAsStream(String path)
  {
    File file= new File(rootDirectory, path);
    try
    {
      // Directories and files that cannot be opened both yield null.
      return file.isFile() ? new FileInputStream(file) : null;
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /**
   * A dispatcher for a path of this application starting with "/", which may end in a query
   * string; null when no servlet is mapped to it or the servlet cannot be made (logged).
   */
  public RequestDispatcher getRequestDispatcher(String path)
  {
    if (path == null || !path.startsWith("/"))
      return null;
    String query= null;
    // The split is at the first '?': "/a?x=1&y=2" gives path "/a" and query "x=1&y=2".
    int q= path.indexOf('?');
    if (q >= 0)
    {
      query= path.substring(q + 1);
      path= path.substring(0, q);
    }
    try
    {
      return getDispatcher(path, query);
    }
    catch (ServletException e)
    {
      log("Unable to dispatch to " + path, e);
      return null;
    }
  }

  /**
   * A dispatcher to the servlet of that name, keeping the request's paths; its request URI is the
   * servlet's name under the context path.
   */
  public RequestDispatcher getNamedDispatcher(String servletName)
  {
    ServletInstanceInfo info= (ServletInstanceInfo) servlets.get(servletName);
    if (info == null)
      return null;
    try
    {
      info.init();
    }
    catch (ServletException e)
    {
      log("Unable to dispatch to servlet " + servletName, e);
      return null;
    }
    // No servletPath, pathInfo or query string is set on this dispatcher.
    ServletRequestDispatcher dispatcher= ServletRequestDispatcher.getDispatcher(this, true);
    dispatcher.info= info;
    // Servlet "Cart" under context "/shop" gets request URI "/shop/Cart".
    dispatcher.requestURI= new ByteString(contextPath + "/" + servletName);
    return dispatcher;
  }

  /**
   * @deprecated
   */
  public Servlet getServlet(String name)
  {
    return null;
  }

  /**
   * @deprecated
   */
  public Enumeration getServlets()
  {
    return Collections.enumeration(new ArrayList());
  }

  /**
   * @deprecated
   */
  public Enumeration getServletNames()
  {
    return Collections.enumeration(new ArrayList());
  }

  public void log(String msg)
  {
    ApplicationServer server= ApplicationServer.getInstance();
    // Messages carry the application's name and are dropped when no server instance exists.
    if (server != null)
      server.log(name + ": " + msg);
  }

  /**
   * @deprecated
   */
  public void log(Exception exception, String msg)
  {
    log(msg, exception);
  }

  public void log(String message, Throwable throwable)
  {
    ApplicationServer server= ApplicationServer.getInstance();
    if (server != null)
      server.log(name + ": " + message, throwable);
  }

  public String getRealPath(String path)
  {
    // The path is resolved against the root directory whether or not the file exists.
    return new File(rootDirectory, path).getPath();
  }

  public String getServerInfo()
  {
    return "Dorbevel Application Server " + ApplicationServer.VERSION;
  }

  public String getInitParameter(String name)
  {
    return initParameters.getProperty(name);
  }

  public Enumeration getInitParameterNames()
  {
    return initParameters.propertyNames();
  }

  public synchronized Object getAttribute(String name)
  {
    return attributes.get(name);
  }

  public synchronized Enumeration getAttributeNames()
  {
    return Collections.enumeration(new ArrayList(attributes.keySet()));
  }

  public synchronized void setAttribute(String name, Object object)
  {
    // A null object removes the attribute, as in the session's setAttribute.
    if (object == null)
      attributes.remove(name);
    else
      attributes.put(name, object);
  }

  public synchronized void removeAttribute(String name)
  {
    attributes.remove(name);
  }

  public String getServletContextName()
  {
    return displayName;
  }

  public String toString()
  {
    // The root context, stored as "", is shown as "/".
    return "Web application " + name + " at " + (contextPath.length() == 0 ? "/" : contextPath);
  }
}
