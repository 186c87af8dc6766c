package oracle.oc4j.admin.management.callbackinterfaces;

import java.util.Map;

import oracle.oc4j.admin.internal.DeployerException;

/**
 * Applications are added by file path plus an argument map, but removed by application name. Only
 * the add and remove calls declare DeployerException; the port, readiness and rescan calls declare
 * no checked exceptions.
 */
public interface JVMCallBackIf {
	
  /**
   *  it tells whether the application is stopped completely or not.
   */
  public boolean isReady();

  /**
   * Adds an application to the running application instances.
   * 
   * @param filePath filePath 
   * @param args arguments
   */
  public void addApplicationToRuntime(String filePath, Map args) throws DeployerException;

  /**
   * Gets the RMI port
   * 
   * @return the RMI port
   */
  public int getRMIPort();

  /**
   * Gets RMIS port
   * 
   * @return the RMIS port
   */
  public int getrmisPort();

    /**
     * Remove application with applicationName from running application
     * instances
     *
     * @param applicationName Name of the application
     */
    public void removeApplicationFromRuntime(String applicationName) throws DeployerException;

    /**
     * Force OC4J to check for the applications on the disk
     */
    public void forceCheckForUpdates();
}
