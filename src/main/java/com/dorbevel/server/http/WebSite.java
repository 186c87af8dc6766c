package com.dorbevel.server.http;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationConfig;
import com.dorbevel.server.ApplicationServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import oracle.oc4j.util.FileUtils;

/**
 * A web site of the server: its name, the AJP port a web server in front talks to, and the web
 * modules bound at its context roots. A request goes to the module bound at the longest context
 * root its URI starts with. A binding names the application and the module, so it holds across
 * the application's restarts and redeployments: the web application is built again whenever the
 * application has a new class loader.
 */
public class WebSite
{
  private final ApplicationServer server;
  private final String            name;
  private final String            ajpAddress;
  private final int               ajpPort;
  private final ArrayList         bindings= new ArrayList();
  private final ArrayList         connections= new ArrayList();
  private ServerSocket            serverSocket;

  /**
   * ajpAddress null or empty listens on every address; ajpPort 0 takes a free port, a negative
   * one opens no listener.
   */
  public WebSite(ApplicationServer server, String name, String ajpAddress, int ajpPort)
  {
    this.server= server;
    this.name= name;
    this.ajpAddress= ajpAddress;
    this.ajpPort= ajpPort;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Opens the AJP listener; each connection is served on an ApplicationServerThread of the
   * server's pool.
   */
  public synchronized void start() throws IOException
  {
    if (ajpPort < 0)
      return;
    InetAddress address= ajpAddress == null || ajpAddress.length() == 0 ? null : InetAddress.getByName(ajpAddress);
    serverSocket= new ServerSocket(ajpPort, 50, address);
    final ServerSocket listening= serverSocket;
    Thread listener= new Thread("AJP listener " + name + " port " + listening.getLocalPort())
    {
      public void run()
      {
        while (!listening.isClosed())
        {
          try
          {
            Socket socket= listening.accept();
            synchronized (connections)
            {
              connections.add(socket);
            }
            server.getThreadPool().launch(new AJPRequestHandler(WebSite.this, socket));
          }
          catch (IOException e)
          {
            if (!listening.isClosed())
              server.log("AJP listener of web site " + name + ": " + e.getMessage());
          }
        }
      }
    };
    listener.setDaemon(true);
    listener.start();
    server.log("Web site " + name + " listening for AJP on port " + listening.getLocalPort());
  }

  /**
   * Closes the listener and the open connections, and destroys the web applications.
   */
  public synchronized void stop()
  {
    try
    {
      if (serverSocket != null)
        serverSocket.close();
      synchronized (connections)
      {
        for (int i= 0; i < connections.size(); i++)
          ((Socket) connections.get(i)).close();
        connections.clear();
      }
    }
    catch (IOException e)
    {
      server.log("Unable to close the AJP listener of web site " + name, e);
    }
    serverSocket= null;
    synchronized (bindings)
    {
      for (int i= 0; i < bindings.size(); i++)
        ((Binding) bindings.get(i)).drop();
    }
  }

  /**
   * Called by the connection's handler when the connection ends.
   */
  void closed(Socket socket)
  {
    synchronized (connections)
    {
      connections.remove(socket);
    }
  }

  /**
   * -bindWebApp: binds web module webApp (its web-uri, with or without ".war") of the application
   * at contextRoot, in place of any module bound there.
   */
  public void bindWebApp(String applicationName, String webApp, String contextRoot) throws InstantiationException
  {
    Application application= server.getApplication(applicationName);
    if (application == null || applicationName == null || applicationName.length() == 0)
      throw new InstantiationException("No such application: " + applicationName);
    if (findModule(application, webApp) == null)
      throw new InstantiationException("Application " + applicationName + " has no web module " + webApp);
    bind(application.getName(), webApp, contextRoot);
  }

  /**
   * -deploy ... -bindWebApp: binds each web module of the application at the context root its
   * application.xml gives.
   */
  public void bindWebModules(Application application)
  {
    List modules= application.getConfig().getModules();
    for (int i= 0; modules != null && i < modules.size(); i++)
    {
      ApplicationConfig.Module module= (ApplicationConfig.Module) modules.get(i);
      if (module.type.equals("web"))
        bind(application.getName(), module.uri, module.contextRoot == null ? "" : module.contextRoot);
    }
  }

  private void bind(String applicationName, String webApp, String contextRoot)
  {
    String root= contextRoot.trim();
    if (root.endsWith("/"))
      root= root.substring(0, root.length() - 1);
    if (root.length() > 0 && !root.startsWith("/"))
      root= "/" + root;
    synchronized (bindings)
    {
      for (int i= 0; i < bindings.size(); i++)
      {
        Binding binding= (Binding) bindings.get(i);
        if (binding.contextRoot.equals(root))
        {
          binding.drop();
          bindings.remove(i);
          break;
        }
      }
      bindings.add(new Binding(applicationName, webApp, root));
    }
    server.log("Web module " + webApp + " of application " + applicationName + " bound to web site " + name + " at " + (root.length() == 0 ? "/" : root));
    server.record();
  }

  /**
   * Adds to the server's record of what is deployed a line for each binding of a deployed
   * application (see ApplicationServer.record).
   */
  public void record(StringBuffer lines) throws InstantiationException
  {
    synchronized (bindings)
    {
      for (int i= 0; i < bindings.size(); i++)
      {
        Binding binding= (Binding) bindings.get(i);
        if (server.getApplication(binding.applicationName) != null)
          lines.append("web\t" + binding.applicationName + "\t" + binding.webApp + "\t" + name + "\t" + binding.contextRoot + "\n");
      }
    }
  }

  private static ApplicationConfig.Module findModule(Application application, String webApp)
  {
    List modules= application.getConfig().getModules();
    for (int i= 0; modules != null && i < modules.size(); i++)
    {
      ApplicationConfig.Module module= (ApplicationConfig.Module) modules.get(i);
      if (module.type.equals("web") && (module.uri.equals(webApp) || module.uri.equals(webApp + ".war")))
        return module;
    }
    return null;
  }

  /**
   * The web application bound at the longest context root that the URI is under, null when
   * there is none or its application is not started.
   */
  HttpApplication findApplication(String uri) throws InstantiationException
  {
    Binding found= null;
    synchronized (bindings)
    {
      for (int i= 0; i < bindings.size(); i++)
      {
        Binding binding= (Binding) bindings.get(i);
        if ((uri.equals(binding.contextRoot) || uri.startsWith(binding.contextRoot + "/"))
            && (found == null || binding.contextRoot.length() > found.contextRoot.length()))
          found= binding;
      }
    }
    return found == null ? null : found.getHttpApplication();
  }

  /**
   * A web module bound at a context root, and the web application built from it for the class
   * loader the application had then.
   */
  private class Binding
  {
    final String    applicationName;
    final String    webApp;
    final String    contextRoot;
    HttpApplication httpApplication;

    Binding(String applicationName, String webApp, String contextRoot)
    {
      this.applicationName= applicationName;
      this.webApp= webApp;
      this.contextRoot= contextRoot;
    }

    synchronized HttpApplication getHttpApplication() throws InstantiationException
    {
      Application application= server.getApplication(applicationName);
      if (application == null || !application.isInitialized())
      {
        drop();
        return null;
      }
      if (httpApplication != null && httpApplication.owner == application
          && httpApplication.classLoader == application.getBeansClassLoader())
        return httpApplication;
      drop();
      ApplicationConfig.Module module= findModule(application, webApp);
      if (module == null)
        return null;
      File directory;
      try
      {
        directory= new File(FileUtils.autoUnpack(new File(application.getConfig().getDirectory(), module.uri).toURI().toURL(), true, server.getLogger()).getFile());
      }
      catch (IOException e)
      {
        throw new InstantiationException("Invalid path of web module " + webApp + ": " + e.getMessage());
      }
      String moduleName= module.uri.endsWith(".war") ? module.uri.substring(0, module.uri.length() - 4) : module.uri;
      HttpApplication created= new HttpApplication(application, moduleName, contextRoot, directory, application.getBeansClassLoader());
      try
      {
        created.start();
      }
      catch (Exception e)
      {
        created.destroy();
        throw new InstantiationException("Unable to start web application " + moduleName + ": " + e);
      }
      httpApplication= created;
      return httpApplication;
    }

    synchronized void drop()
    {
      if (httpApplication != null)
        httpApplication.destroy();
      httpApplication= null;
    }
  }
}
