package com.dorbevel.server.administration;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * The remote administration interface of a running server, bound at
 * java:comp/ServerAdministrator. One method per console command of AdminCommandUsage; archives
 * reach the server either as a path on the server's machine or as an upload id from
 * beginUpload/upload/endUpload.
 */
public interface ApplicationServerAdministrator extends Remote
{
  /**
   * -shutdown: force stops the server without stopping its applications first.
   */
  public void shutdown(boolean force, String reason) throws RemoteException;

  public void restart(String reason) throws RemoteException;

  /**
   * -updateConfig: the settings are read again and handed to the running parts.
   */
  public void updateConfig() throws RemoteException;

  /**
   * Starts an upload of a file with the given name; the id names it in upload, endUpload and in
   * the commands that take an archive.
   */
  public Integer beginUpload(String name) throws RemoteException;

  public void upload(Integer id, byte[] data) throws RemoteException;

  public void endUpload(Integer id) throws RemoteException;

  /**
   * -deploy. The archive is the file at path on the server's machine, or the upload id when path
   * is null. Returns the client jar's bytes when clientJar is asked for, else null.
   */
  public byte[] deploy(String path, Integer uploadId, String deploymentName, String targetPath,
                       String parent, String deploymentDirectory, String webSite,
                       boolean clientJar) throws RemoteException;

  public void undeploy(String applicationName) throws RemoteException;

  public void bindWebApp(String applicationName, String webApp, String webSite,
                         String contextRoot) throws RemoteException;

  public void startApplication(String applicationName) throws RemoteException;

  public void stopApplication(String applicationName) throws RemoteException;

  public void restartApplication(String applicationName) throws RemoteException;

  /**
   * -installDataSource with the switches as AdminCommandUtils.parseInput gives them.
   */
  public void installDataSource(String applicationName, Map settings) throws RemoteException;

  /**
   * Each entry is a String[] of the data source's name, location and URL.
   */
  public List listDataSources(String applicationName) throws RemoteException;

  public void removeDataSource(String applicationName, String location) throws RemoteException;

  public void testDataSource(String applicationName, String location, String username,
                             String password) throws RemoteException;

  public void updateEJBModule(String applicationName, String moduleName, String path,
                              Integer uploadId) throws RemoteException;

  public void deployConnector(String path, Integer uploadId, String name, String nativeLibPath,
                              boolean grantAllPermissions) throws RemoteException;

  public void undeployConnector(String name) throws RemoteException;
}
