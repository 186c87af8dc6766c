package com.dorbevel.server;

import com.dorbevel.security.MemoryUser;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.http.WebSite;
import com.dorbevel.server.rmi.RMIServer;
import com.dorbevel.server.rmi.RMIServerConfig;
import com.dorbevel.util.CollectionLogger;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.StreamLogger;
import com.dorbevel.util.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.transaction.TransactionManager;

import oracle.dms.console.DMSConsole;
import oracle.dms.instrument.NounFactory;
import oracle.dms.instrument.PhaseEventFactory;
import oracle.oc4j.admin.internal.Notifier;
import oracle.oc4j.util.FileUtils;

/**
 * The application server: its settings (server.properties in its config folder), its default
 * application, the applications deployed on it, its thread pools and its ORMI server.
 *
 * Start: java -cp admin.jar com.dorbevel.server.ApplicationServer [config folder]
 */
public class ApplicationServer
{
  public static final String VERSION = "10.1.3.1.0";

  /**
   * Monitoring sensors in the servlet dispatch; off by default.
   */
  public static boolean DMS_GATE = false;
  public static DMSConsole dmsConsole;
  private static final PhaseEventFactory phaseEventFactory = new PhaseEventFactory();
  private static final NounFactory nounFactory = new NounFactory();

  private static ApplicationServer instance;

  private final File configDirectory;
  private ApplicationServerConfig config;
  private final CollectionLogger logger = new CollectionLogger();
  private StreamLogger fileLogger;
  private Application defaultApplication;
  private final Map applications = new LinkedHashMap();
  private final Map connectors = new LinkedHashMap();
  private final ThreadPool threadPool = new ThreadPool("ApplicationServerThread");
  private final ThreadPool rmiRequestThreadPool = new ThreadPool("RMICallHandler");
  private final ThreadPool connectionThreadPool = new ThreadPool("RMIConnectionThread");
  private final User anonymousUser = new MemoryUser("anonymous", null);
  private RMIServer rmiServer;
  private static final TransactionManager transactionManager = new ServerTransactionManager();
  private WebSite webSite;
  private boolean alive;
  private boolean redeployed;

  public ApplicationServer(File configDirectory)
  {
    this.configDirectory = configDirectory;
  }

  public static void main(String[] args)
  {
    ApplicationServer server = new ApplicationServer(new File(args.length > 0 ? args[0] : "config"));
    try {
      server.start();
    }
    catch (Exception e) {
      System.err.println("Error starting the server: " + e.getMessage());
      System.exit(1);
    }
    server.waitForShutdown();
    System.exit(0);
  }

  public static ApplicationServer getInstance()
  {
    return instance;
  }

  /**
   * Reads the settings, starts the default application, deploys again what deployed.txt records,
   * then the ORMI server: setConfig binds and launches its listener, publishRemoteServers binds
   * the administrator, and ready() lets the listener accept.
   */
  public synchronized void start() throws IOException, InstantiationException
  {
    instance = this;
    readConfig();
    alive = true;
    try {
      OC4JMonitorThread.activate(logger);
    }
    catch (Exception e) {
      log("Unable to activate the monitor hooks", e);
    }
    ObjectReferenceCleaner.activate();
    rmiServer = RMIServer.getInstance(this);
    defaultApplication = new Application(this, config.getDefaultApplicationConfig(), null);
    defaultApplication.start();
    DMS_GATE = "true".equalsIgnoreCase(config.getProperty("dms.enabled", "false"));
    if (DMS_GATE)
      dmsConsole = DMSConsole.getInstance();
    webSite = new WebSite(this, config.getProperty("web-site.name", "default-web-site"),
                          config.getProperty("ajp.address", null), config.getIntProperty("ajp.port", -1));
    webSite.start();
    redeploy();
    rmiServer.setConfig(createRMIServerConfig());
    rmiServer.publishRemoteServers(this, new SubordinateXAResource() {});
    try {
      rmiServer.publishRemoteServers(rmiServer.getDefaultContext(), new com.dorbevel.server.administration.ResourceFinder() {},
                                     new com.dorbevel.server.administration.ApplicationClientConnector() {});
    }
    catch (NamingException e) {
      log("Unable to publish the resource finder", e);
    }
    rmiServer.ready();
  }

  /**
   * Reads server.properties; when read again, the default application's user manager (which
   * the ORMI server keeps) takes the users of the new settings.
   */
  private void readConfig() throws IOException, InstantiationException
  {
    ApplicationServerConfig newConfig = new ApplicationServerConfig(configDirectory);
    if (config != null) {
      UserManager users = config.getDefaultApplicationConfig().getUserManager();
      users.replaceUsers(newConfig.getDefaultApplicationConfig().getUserManager());
      newConfig.getDefaultApplicationConfig().setUserManager(users);
    }
    config = newConfig;
    if (fileLogger == null) {
      logger.addLogger(new StreamLogger(System.out));
      fileLogger = new StreamLogger(config.getFile("log.file", "log/server.log"));
      logger.addLogger(fileLogger);
    }
  }

  /**
   * Deploys again the lines of deployed.txt in their order (applications, parents first, then
   * web bindings and connectors); a line that fails (its archive gone) is logged and dropped.
   */
  private void redeploy() throws IOException
  {
    File file = new File(configDirectory, "deployed.txt");
    List lines = file.isFile() ? Files.readAllLines(file.toPath()) : new ArrayList();
    for (int i = 0; i < lines.size(); i++) {
      String[] entry = ((String)lines.get(i)).split("\t", -1);
      try {
        if (entry[0].equals("application"))
          deploy(new File(entry[2]), false, entry[1], new File(entry[2]).getParent(), entry[3],
                 entry[4].length() == 0 ? null : entry[4]);
        else if (entry[0].equals("web"))
          getWebSite(entry[3]).bindWebApp(entry[1], entry[2], entry[4]);
        else if (entry[0].equals("connector"))
          deployConnector(new File(entry[2]), false, entry[1],
                          entry[3].length() == 0 ? null : entry[3], entry[4].equals("true"));
      }
      catch (Exception e) {
        log("Unable to deploy again " + ((String)lines.get(i)).replace('\t', ' ') + ": " + e.getMessage());
      }
    }
    redeployed = true;
    record();
  }

  /**
   * Writes deployed.txt beside server.properties, a line for each application (name, stored
   * archive, parent, deployment directory), web binding (application, web module, web site,
   * context root) and connector (name, stored archive, native library path, all permissions
   * granted), fields separated by tabs. Not while redeploy reads it.
   */
  public synchronized void record()
  {
    if (!redeployed)
      return;
    StringBuffer lines = new StringBuffer();
    List deployed = getApplications();
    for (int i = 0; i < deployed.size(); i++) {
      ApplicationConfig applicationConfig = ((Application)deployed.get(i)).getConfig();
      lines.append("application\t" + applicationConfig.getName() + "\t" + applicationConfig.getArchive().getAbsolutePath() + "\t" +
                   applicationConfig.getParentName() + "\t" + (applicationConfig.getDeploymentDirectory() == null ? "" : applicationConfig.getDeploymentDirectory()) + "\n");
    }
    try {
      webSite.record(lines);
      synchronized (connectors) {
        for (Iterator it = connectors.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry = (Map.Entry)it.next();
          Object[] connector = (Object[])entry.getValue();
          lines.append("connector\t" + entry.getKey() + "\t" + ((File)connector[0]).getAbsolutePath() + "\t" +
                       (connector[2] == null ? "" : connector[2]) + "\t" + connector[3] + "\n");
        }
      }
      Files.write(new File(configDirectory, "deployed.txt").toPath(), lines.toString().getBytes("UTF-8"));
    }
    catch (Exception e) {
      log("Unable to record what is deployed", e);
    }
  }

  /**
   * The ORMI server's settings from server.properties (see RMIServerConfig); its lines go to the
   * server's log.
   */
  private RMIServerConfig createRMIServerConfig() throws IOException
  {
    // a key store path is taken from the server's home, like the other paths
    File keyStore = config.getFile("ormi.ssl.keystore", "");
    if (keyStore.isFile())
      config.getProperties().setProperty("ormi.ssl.keystore", keyStore.getPath());
    RMIServerConfig rmiConfig = new RMIServerConfig(config.getProperties());
    CollectionLogger rmiLogger = new CollectionLogger();
    rmiLogger.addLogger(logger);
    rmiConfig.setName("ORMI server");
    rmiConfig.setLogger(rmiLogger);
    return rmiConfig;
  }

  /**
   * -updateConfig: the settings are read again and handed to the ORMI server, which keeps its
   * location.
   */
  public synchronized void updateConfig() throws IOException, InstantiationException
  {
    readConfig();
    rmiServer.setConfig(createRMIServerConfig());
    log("Configuration updated");
  }

  /**
   * -restart: the applications are stopped, the settings read again and the applications
   * started again, in this process.
   */
  public synchronized void restart(String reason) throws IOException, InstantiationException
  {
    log("Restarting" + (reason == null ? "" : " (" + reason + ")"));
    List deployed = getApplications();
    for (int i = deployed.size() - 1; i >= 0; i--)
      ((Application)deployed.get(i)).stop();
    updateConfig();
    for (int i = 0; i < deployed.size(); i++)
      ((Application)deployed.get(i)).start();
    log("Restarted");
  }

  /**
   * -shutdown: ordinary stops each application first, force does not. The ORMI server logs
   * Stopped with the reason; the work runs on its own thread so that the call asking for it is
   * answered first.
   */
  public void shutdown(final boolean force, final String reason)
  {
    Thread stopper = new Thread("ApplicationServer shutdown") {
        public void run()
        {
          // lets the answer to the -shutdown call reach the console before the connections end
          try {
            Thread.sleep(200);
          }
          catch (InterruptedException e) {
          }
          ApplicationServer.this.stop(force, reason);
        }
      };
    stopper.start();
  }

  public synchronized void stop(boolean force, String reason)
  {
    if (!alive)
      return;
    if (!force) {
      List deployed = getApplications();
      for (int i = deployed.size() - 1; i >= 0; i--)
        ((Application)deployed.get(i)).stop();
      defaultApplication.stop();
    }
    alive = false;
    if (webSite != null)
      webSite.stop();
    // the reason is also the disconnect message sent to each ORMI client
    rmiServer.destroy(reason == null ? "Server shut down" : reason);
    threadPool.destroy();
    rmiRequestThreadPool.destroy();
    connectionThreadPool.destroy();
    if (instance == this)
      instance = null;
    fileLogger.close();
    notifyAll();
  }

  public synchronized void waitForShutdown()
  {
    while (alive) {
      try {
        wait();
      }
      catch (InterruptedException e) {
        return;
      }
    }
  }

  /**
   * -deploy: the archive is stored as NAME.ear in targetPath or the applications folder
   * (applications.dir), unpacked, read and started as a child of parent (the default application
   * when none is given). An application of the same name is undeployed first. An uploaded
   * archive (owned) is moved, a path on this machine copied.
   */
  public Application deploy(File archive, boolean owned, String name, String targetPath,
                            String parentName, String deploymentDirectory)
    throws IOException, InstantiationException
  {
    Application parent = getApplication(parentName);
    if (parent == null)
      throw new InstantiationException("No such parent application: " + parentName);
    if (!archive.isFile())
      throw new InstantiationException("No such archive: " + archive);
    if (getApplication(name) == defaultApplication)
      throw new InstantiationException("Cannot deploy over the default application");
    if (getApplication(name) != null)
      undeploy(name);
    File directory = targetPath != null ? new File(targetPath)
                                        : config.getFile("applications.dir", "applications");
    File stored = new File(directory, name + ".ear");
    store(archive, owned, stored);
    ApplicationConfig applicationConfig = new ApplicationConfig(name, parent.getName(), null);
    applicationConfig.setArchive(stored);
    applicationConfig.setDeploymentDirectory(deploymentDirectory);
    Application application = new Application(this, applicationConfig, parent);
    Notifier.setNotifier(new Notifier(name, logger));
    try {
      application.start();
    }
    catch (InstantiationException e) {
      application.destroy();
      removeFiles(applicationConfig);
      throw e;
    }
    finally {
      Notifier.setNotifier(null);
    }
    synchronized (applications) {
      applications.put(name, application);
    }
    log("Application " + name + " deployed");
    record();
    return application;
  }

  /**
   * -undeploy: the application (and its children) stopped and destroyed, its ORMI context closed
   * and its files removed (with its folder in the deployments folder).
   */
  public void undeploy(String name) throws IOException, InstantiationException
  {
    Application application = getDeployedApplication(name);
    List children = getChildren(application);
    for (int i = 0; i < children.size(); i++)
      undeploy(((Application)children.get(i)).getName());
    synchronized (applications) {
      applications.remove(name);
    }
    application.destroy();
    rmiServer.closeContext(rmiServer.getServerContext(name, true), "Application " + name + " undeployed");
    try {
      rmiServer.unsetContext(name, false);
    }
    catch (NamingException e) {
      log("Unable to unset the context of application " + name, e);
    }
    removeFiles(application.getConfig());
    FileUtils.recursiveRemove(new File(config.getFile("deployments.dir", "application-deployments"), name));
    log("Application " + name + " undeployed");
    record();
  }

  /**
   * -application N -start: the application, then its children.
   */
  public void startApplication(String name) throws InstantiationException
  {
    Application application = getDeployedApplication(name);
    application.start();
    List children = getChildren(application);
    for (int i = 0; i < children.size(); i++)
      startApplication(((Application)children.get(i)).getName());
  }

  /**
   * -application N -stop: the children, then the application.
   */
  public void stopApplication(String name) throws InstantiationException
  {
    Application application = getDeployedApplication(name);
    List children = getChildren(application);
    for (int i = 0; i < children.size(); i++)
      stopApplication(((Application)children.get(i)).getName());
    application.stop();
  }

  private Application getDeployedApplication(String name) throws InstantiationException
  {
    Application application = getApplication(name);
    if (application == null || application == defaultApplication)
      throw new InstantiationException("No such application: " + name);
    return application;
  }

  /**
   * The applications deployed with the given one as their parent.
   */
  private List getChildren(Application application)
  {
    List children = new ArrayList();
    List deployed = getApplications();
    for (int i = 0; i < deployed.size(); i++) {
      if (((Application)deployed.get(i)).getParent() == application)
        children.add(deployed.get(i));
    }
    return children;
  }

  /**
   * -deployconnector: the resource adapter archive is stored as NAME.rar in the connectors
   * folder (connectors.dir), unpacked, and registered with its settings.
   */
  public void deployConnector(File archive, boolean owned, String name, String nativeLibPath,
                              boolean grantAllPermissions)
    throws IOException, InstantiationException
  {
    if (!archive.isFile())
      throw new InstantiationException("No such archive: " + archive);
    synchronized (connectors) {
      if (connectors.containsKey(name))
        undeployConnector(name);
    }
    File stored = new File(config.getFile("connectors.dir", "connectors"), name + ".rar");
    store(archive, owned, stored);
    Notifier.setNotifier(new Notifier(name, logger));
    File directory;
    try {
      directory = new File(FileUtils.autoUnpack(stored.toURI().toURL(), true, logger).getFile());
    }
    finally {
      Notifier.setNotifier(null);
    }
    if (!new File(directory, "META-INF/ra.xml").isFile()) {
      FileUtils.recursiveRemove(directory);
      FileUtils.recursiveRemove(stored);
      throw new InstantiationException(archive.getName() +
                                       " is not a resource adapter archive: no META-INF/ra.xml");
    }
    synchronized (connectors) {
      connectors.put(name, new Object[] { stored, directory, nativeLibPath, Boolean.valueOf(grantAllPermissions) });
    }
    log("Connector " + name + " deployed (native libraries: " + nativeLibPath +
        ", all permissions granted: " + grantAllPermissions + ")");
    record();
  }

  /**
   * -undeployconnector: the resource adapter's files removed.
   */
  public void undeployConnector(String name) throws IOException, InstantiationException
  {
    Object[] files;
    synchronized (connectors) {
      files = (Object[])connectors.remove(name);
    }
    if (files == null)
      throw new InstantiationException("No such connector: " + name);
    FileUtils.recursiveRemove((File)files[1]);
    FileUtils.recursiveRemove((File)files[0]);
    log("Connector " + name + " undeployed");
    record();
  }

  private static void store(File archive, boolean owned, File stored) throws IOException
  {
    if (archive.getAbsoluteFile().equals(stored.getAbsoluteFile()))
      return;
    FileUtils.recursiveRemove(stored);
    FileUtils.createNewFileRecursive(stored);
    if (owned)
      Files.move(archive.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
    else
      Files.copy(archive.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
    stored.setLastModified(System.currentTimeMillis());
  }

  private static void removeFiles(ApplicationConfig applicationConfig) throws IOException
  {
    if (applicationConfig.getDirectory() != null)
      FileUtils.recursiveRemove(applicationConfig.getDirectory());
    FileUtils.recursiveRemove(applicationConfig.getArchive());
  }

  public boolean isAlive()
  {
    return alive;
  }

  public ApplicationServerConfig getConfig()
  {
    return config;
  }

  public Logger getLogger()
  {
    return logger;
  }

  public void log(String message)
  {
    logger.log(new LogEvent(message));
  }

  public void log(String message, Throwable t)
  {
    logger.log(new LogEvent(message, t));
  }

  public Application getDefaultApplication()
  {
    return defaultApplication;
  }

  /**
   * The application of that name; the default application for null, "" or its own name. Null
   * when there is none.
   */
  public Application getApplication(String name) throws InstantiationException
  {
    if (name == null || name.length() == 0 ||
        name.equals(config.getDefaultApplicationConfig().getName()))
      return defaultApplication;
    synchronized (applications) {
      return (Application)applications.get(name);
    }
  }

  public boolean applicationExists(String name) throws InstantiationException
  {
    return getApplication(name) != null;
  }

  /**
   * The deployed applications, in deployment order.
   */
  public List getApplications()
  {
    synchronized (applications) {
      return new ArrayList(applications.values());
    }
  }

  /**
   * The cluster group of the application, null when it is in none.
   */
  public String getGroupName(String applicationName)
  {
    try {
      Application application = getApplication(applicationName);
      if (application == null || application.getConfig().getClusterConfig() == null)
        return null;
      return application.getConfig().getClusterConfig().getGroupName();
    }
    catch (InstantiationException e) {
      return null;
    }
  }

  public User getAnonymousUser()
  {
    return anonymousUser;
  }

  /**
   * The ORMI server of this process.
   */
  public RMIServer getLocalRmiServer()
  {
    return rmiServer;
  }

  public ThreadPool getThreadPool()
  {
    return threadPool;
  }

  public ThreadPool getRMIRequestThreadPool()
  {
    return rmiRequestThreadPool;
  }

  public ThreadPool getConnectionThreadPool()
  {
    return connectionThreadPool;
  }

  /**
   * The web site of that name (the settings' web-site.name); an unknown name fails.
   */
  public WebSite getWebSite(String name) throws InstantiationException
  {
    if (webSite == null || !webSite.getName().equals(name))
      throw new InstantiationException("No such web site: " + name);
    return webSite;
  }

  public TransactionManager getTransactionManager()
  {
    return transactionManager;
  }

  public static PhaseEventFactory phaseEventFactory()
  {
    return phaseEventFactory;
  }

  public static NounFactory nounFactory()
  {
    return nounFactory;
  }
}
