/*
 * Turns each remote administration command into a call on ApplicationServer and turns failures
 * into RemoteExceptions through failure. An archive comes either as a path on this machine or
 * through three upload steps. beginUpload creates a temporary file under a new id in uploads,
 * upload appends bytes to it, and endUpload moves it to finishedUploads. A command then takes the
 * file through getArchive, which removes it, so each finished upload serves one command. The two
 * maps and the id counter are guarded by this object's lock, while file writing happens outside
 * it.
 */
package com.dorbevel.server.administration;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ejb.deployment.EJBModuleDeployer;
import com.dorbevel.server.http.WebSite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

/**
 * The server's administrator, bound by RMIServer.publishRemoteServers at
 * java:comp/ServerAdministrator. Each method hands its command to the server; a failure reaches
 * the console as a RemoteException carrying the server's message.
 */
public class DefaultApplicationServerAdministrator implements ApplicationServerAdministrator
{
  private final ApplicationServer server;
  /**
   * Upload ids mapped to the temporary files still being written.
   */
  private final Map uploads = new HashMap();
  /**
   * Ids of uploads ended by endUpload, mapped to files that no command has taken yet.
   */
  private final Map finishedUploads = new HashMap();
  /**
   * The last id handed out; the first upload gets 1.
   */
  private int lastUploadId;

  public DefaultApplicationServerAdministrator(ApplicationServer server)
  {
    this.server = server;
  }

  public void shutdown(boolean force, String reason) throws RemoteException
  {
    server.shutdown(force, reason);
  }

  public void restart(String reason) throws RemoteException
  {
    try {
      server.restart(reason);
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  public void updateConfig() throws RemoteException
  {
    try {
      server.updateConfig();
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  /**
   * The upload is written to a temporary file that keeps the name's ending (.ear, .rar, ...).
   */
  public synchronized Integer beginUpload(String name) throws RemoteException
  {
    try {
      // Example: the name "apps/shop.ear" gives getName "shop.ear", so the temporary file's name
      // ends in "-shop.ear".
      File file = File.createTempFile("upload", "-" + new File(name).getName());
      // Incremented under the lock, so concurrent beginUpload calls never share an id.
      Integer id = Integer.valueOf(++lastUploadId);
      uploads.put(id, file);
      return id;
    }
    catch (IOException e) {
      throw failure(e);
    }
  }

  public void upload(Integer id, byte[] data) throws RemoteException
  {
    File file;
    // Only the lookup holds the lock, so writing a large chunk does not block other uploads or
    // commands.
    synchronized (this) {
      file = (File)uploads.get(id);
    }
    if (file == null)
      throw new RemoteException("No upload " + id + " in progress");
    try {
      // Append mode: each call adds its chunk after the earlier ones, so chunks must be sent in
      // order.
      FileOutputStream out = new FileOutputStream(file, true);
      try {
        out.write(data);
      }
      finally {
        out.close();
      }
    }
    catch (IOException e) {
      throw failure(e);
    }
  }

  public synchronized void endUpload(Integer id) throws RemoteException
  {
    // Once removed from uploads, later upload calls on this id fail, so the file cannot grow after
    // it is handed over.
    File file = (File)uploads.remove(id);
    if (file == null)
      throw new RemoteException("No upload " + id + " in progress");
    finishedUploads.put(id, file);
  }

  /**
   * The archive of a command: the path on this machine, else the finished upload, which the
   * command then owns.
   */
  private synchronized File getArchive(String path, Integer uploadId) throws RemoteException
  {
    // A path wins over uploadId; a local file is used where it is and is never deleted by these
    // commands.
    if (path != null)
      return new File(path);
    // Removed, so a second command with the same id fails with "No finished upload".
    File file = (File)finishedUploads.remove(uploadId);
    if (file == null)
      throw new RemoteException("No finished upload " + uploadId);
    return file;
  }

  public byte[] deploy(String path, Integer uploadId, String deploymentName, String targetPath,
                       String parent, String deploymentDirectory, String webSite,
                       boolean clientJar) throws RemoteException
  {
    File archive = getArchive(path, uploadId);
    try {
      // -bindWebApp S: each web module at the context root its application.xml gives.
      WebSite site = webSite == null ? null : server.getWebSite(webSite);
      // path == null tells the server whether the archive is an upload; the web site is looked up
      // before deploying.
      Application application = server.deploy(archive, path == null, deploymentName, targetPath,
                                               parent, deploymentDirectory);
      // Binding comes after deployment because bindWebModules takes the deployed application.
      if (site != null)
        site.bindWebModules(application);
      // -iiopClientJar: the EJB modules' home and remote interfaces.
      if (clientJar && application.getEJBContainer() != null)
        return EJBModuleDeployer.createClientJar(application.getEJBContainer().getEJBPackages());
    }
    catch (Exception e) {
      throw failure(e);
    }
    finally {
      // an upload the deployment did not take is dropped
      if (path == null)
        archive.delete();
    }
    // Reached when no client jar was asked for or the application has no EJB container.
    return null;
  }

  public void undeploy(String applicationName) throws RemoteException
  {
    try {
      server.undeploy(applicationName);
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  public void bindWebApp(String applicationName, String webApp, String webSite,
                         String contextRoot) throws RemoteException
  {
    try {
      server.getWebSite(webSite).bindWebApp(applicationName, webApp, contextRoot);
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  public void startApplication(String applicationName) throws RemoteException
  {
    try {
      server.startApplication(applicationName);
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  public void stopApplication(String applicationName) throws RemoteException
  {
    try {
      server.stopApplication(applicationName);
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  public void restartApplication(String applicationName) throws RemoteException
  {
    try {
      // Restart is stop then start: if stopping fails, starting is not tried; if starting fails,
      // the application stays stopped.
      server.stopApplication(applicationName);
      server.startApplication(applicationName);
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  public void installDataSource(String applicationName, Map settings) throws RemoteException
  {
    try {
      Application application = getDataSourceApplication(applicationName);
      application.getDataSources().install(settings, getContext(application),
                                           application.getBeansClassLoader());
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  public List listDataSources(String applicationName) throws RemoteException
  {
    try {
      return getDataSourceApplication(applicationName).getDataSources().list();
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  public void removeDataSource(String applicationName, String location) throws RemoteException
  {
    try {
      Application application = getDataSourceApplication(applicationName);
      application.getDataSources().remove(location, getContext(application));
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  public void testDataSource(String applicationName, String location, String username,
                             String password) throws RemoteException
  {
    try {
      Application application = getDataSourceApplication(applicationName);
      application.getDataSources().test(location, username, password,
                                        application.getBeansClassLoader());
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  private Application getDataSourceApplication(String applicationName) throws Exception
  {
    // A missing application becomes a RemoteException with its own message, which failure passes
    // on unchanged.
    Application application = server.getApplication(applicationName);
    if (application == null)
      throw new RemoteException("No such application: " + applicationName);
    return application;
  }

  private Context getContext(Application application)
  {
    return server.getLocalRmiServer().getServerContext(application.getName(), true);
  }

  public void updateEJBModule(String applicationName, String moduleName, String path,
                              Integer uploadId) throws RemoteException
  {
    File archive = getArchive(path, uploadId);
    try {
      Application application = server.getApplication(applicationName);
      if (application == null)
        throw new RemoteException("No such application: " + applicationName);
      // path == null tells the module update whether the archive is an upload.
      EJBModuleDeployer.updateModule(application, moduleName, archive, path == null);
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  public void deployConnector(String path, Integer uploadId, String name, String nativeLibPath,
                              boolean grantAllPermissions) throws RemoteException
  {
    File archive = getArchive(path, uploadId);
    try {
      server.deployConnector(archive, path == null, name, nativeLibPath, grantAllPermissions);
    }
    catch (Exception e) {
      throw failure(e);
    }
    finally {
      // The uploaded file is deleted whether the connector deployment succeeded or failed.
      if (path == null)
        archive.delete();
    }
  }

  public void undeployConnector(String name) throws RemoteException
  {
    try {
      server.undeployConnector(name);
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  /**
   * The server's message, without the nested exception that RemoteException would append.
   */
  private static RemoteException failure(Exception e)
  {
    // A RemoteException passes through as it is. Any other exception gives its message, or its
    // toString when the message is null; for example, a NullPointerException with no message
    // becomes "java.lang.NullPointerException".
    if (e instanceof RemoteException)
      return (RemoteException)e;
    return new RemoteException(e.getMessage() == null ? e.toString() : e.getMessage());
  }
}
