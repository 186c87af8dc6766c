package com.dorbevel.server;

import com.dorbevel.security.UserManager;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.deployment.EJBModuleDeployer;
import com.dorbevel.sql.ApplicationDataSources;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oracle.classloader.PolicyClassLoader;
import oracle.ias.container.persistence.ApplicationPersistence;
import oracle.oc4j.hooks.ApplicationProtocol;
import oracle.oc4j.util.FileUtils;

/**
 * An application of the server: the default one, or one deployed from an .ear. Starting a
 * deployed one unpacks its archive (again when the archive is newer than the folder) and builds
 * its class loader over the module classes; starting binds the data sources of its
 * data-sources.xml; stopping it drops that class loader. The state
 * follows the monitor hooks' order: 0 starting, 1 started, 2 stopping, 3 stopped, 4 failed.
 */
public class Application implements ContextContainer, ExecutionContext, ApplicationPersistence
{
  public static final int STARTING = 0;
  public static final int STARTED = 1;
  public static final int STOPPING = 2;
  public static final int STOPPED = 3;
  public static final int FAILED = 4;

  protected String name;
  protected EJBContainer ejbContainer;
  protected int state = STOPPED;

  private final ApplicationServer server;
  private final ApplicationConfig config;
  private final Application parent;
  private PolicyClassLoader classLoader;

  public Application(ApplicationServer server, ApplicationConfig config, Application parent)
  {
    this.server = server;
    this.config = config;
    this.parent = parent;
    this.name = config.getName();
  }

  /**
   * An application is the context container of the calls it runs.
   */
  public Application getApplication()
  {
    return this;
  }

  /**
   * Runs the timers of the application's beans.
   */
  public EJBContainer getEJBContainer()
  {
    return ejbContainer;
  }

  /**
   * Whether the application has been started (state 1).
   */
  public boolean isInitialized()
  {
    return getstate() == STARTED;
  }

  public String getName()
  {
    return name;
  }

  /**
   * 0 starting, 1 started, 2 stopping, 3 stopped, 4 failed.
   */
  public int getstate()
  {
    return state;
  }

  public ApplicationConfig getConfig()
  {
    return config;
  }

  public ApplicationConfig getApplicationConfigReference()
  {
    return config;
  }

  public Application getParent()
  {
    return parent;
  }

  /**
   * The application's own users, else its parent's.
   */
  public UserManager getUserManager()
  {
    if (config.getUserManager() != null || parent == null)
      return config.getUserManager();
    return parent.getUserManager();
  }

  /**
   * The loader of the application's classes: its own while it is started, else its parent's (the
   * server's for the default application).
   */
  public ClassLoader getBeansClassLoader()
  {
    if (classLoader != null)
      return classLoader;
    return parent == null ? Application.class.getClassLoader() : parent.getBeansClassLoader();
  }

  /**
   * ORMI tunneling over HTTP is not part of this server, so an application has no tunneling route
   * to announce; the monitor hooks call this as each application starts.
   */
  public void addORMITunnelingRoutingInfo()
  {
  }

  public synchronized void start() throws InstantiationException
  {
    if (state == STARTED)
      return;
    state = STARTING;
    try {
      if (config.getArchive() != null)
        classLoader = createClassLoader();
      else
        ejbContainer = new EJBContainer(getBeansClassLoader());
      state = STARTED;
    }
    catch (InstantiationException e) {
      state = FAILED;
      throw e;
    }
    try {
      getDataSources().bind(server.getLocalRmiServer().getServerContext(name, true), getBeansClassLoader());
    }
    catch (Exception e) {
      server.log("Unable to bind the data sources of application " + name, e);
    }
    server.log("Application " + name + " started");
    ApplicationProtocol.POST_INIT_APPLICATION.execute(config, this);
  }

  public synchronized void stop()
  {
    if (state != STARTED)
      return;
    state = STOPPING;
    if (classLoader != null) {
      classLoader.destroy();
      classLoader = null;
    }
    state = STOPPED;
    server.log("Application " + name + " stopped");
    ApplicationProtocol.POST_STOP_APPLICATION.execute(this);
  }

  public synchronized void destroy()
  {
    stop();
    ApplicationProtocol.POST_DESTROY_APPLICATION.execute(config, this);
  }

  /**
   * The application's data sources: its data-sources.xml in its folder under the deployments
   * folder, the drivers in the library folder.
   */
  public ApplicationDataSources getDataSources()
  {
    File deployments = server.getConfig().getFile("deployments.dir", "application-deployments");
    return new ApplicationDataSources(new File(new File(deployments, name), "data-sources.xml"),
                                      server.getConfig().getFile("library.dir", "lib"));
  }

  /**
   * Unpacks the archive and reads its modules; the loader holds the EJB and Java modules' jars
   * and each web module's WEB-INF/classes and WEB-INF/lib jars.
   */
  private PolicyClassLoader createClassLoader() throws InstantiationException
  {
    try {
      URL unpacked = FileUtils.autoUnpack(config.getArchive().toURI().toURL(), true,
                                          server.getLogger());
      File directory = new File(unpacked.getFile());
      config.setDirectory(directory);
      config.readModules();
      List urls = new ArrayList();
      List ejbModules = new ArrayList();
      List modules = config.getModules();
      for (int i = 0; i < modules.size(); i++) {
        ApplicationConfig.Module module = (ApplicationConfig.Module)modules.get(i);
        File file = new File(directory, module.uri);
        if (module.type.equals("web")) {
          File webDirectory = new File(FileUtils.autoUnpack(file.toURI().toURL(), true,
                                                            server.getLogger()).getFile());
          urls.add(new File(webDirectory, "WEB-INF/classes").toURI().toURL());
          File libDirectory = new File(webDirectory, "WEB-INF/lib");
          File[] libs = libDirectory.isDirectory() ? FileUtils.listFilesOnly(libDirectory) : null;
          for (int j = 0; libs != null && j < libs.length; j++)
            urls.add(libs[j].toURI().toURL());
        }
        else if (!module.type.equals("connector")) {
          urls.add(file.toURI().toURL());
          if (module.type.equals("ejb"))
            ejbModules.add(module.uri);
        }
      }
      PolicyClassLoader loader =
        new PolicyClassLoader(name, (URL[])urls.toArray(new URL[urls.size()]),
                              parent == null ? Application.class.getClassLoader()
                                             : parent.getBeansClassLoader(), true);
      loader.commit();
      // The EJB modules' descriptors are parsed and written (deployments.dir unless the
      // application was deployed with -deploymentDirectory).
      try {
        ejbContainer = EJBModuleDeployer.deployModules(this, directory, ejbModules,
                                                       server.getConfig().getFile("deployments.dir", "application-deployments"),
                                                       loader);
      }
      catch (InstantiationException e) {
        loader.destroy();
        throw e;
      }
      return loader;
    }
    catch (MalformedURLException e) {
      throw new InstantiationException("Invalid path for application " + name + ": " +
                                       e.getMessage());
    }
  }

  public String toString()
  {
    return "Application " + name;
  }
}
