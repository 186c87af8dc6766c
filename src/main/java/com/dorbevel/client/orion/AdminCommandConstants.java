/*
 * Holds the string literals that AdminCommandParser matches against the arguments and that the
 * command classes compare their action to. Commands and switches begin with a dash.
 */
package com.dorbevel.client.orion;

/**
 * The command and sub-switch names of the usage text that AdminCommandParser accepts.
 */
public interface AdminCommandConstants
{
  public static final String SHUTDOWN_COMMAND = "-shutdown";
  /**
   * These two shutdown modes are bare words without a dash.
   */
  public static final String SHUTDOWN_FORCE = "force";
  public static final String SHUTDOWN_ORDINARY = "ordinary";
  public static final String RESTART_COMMAND = "-restart";
  public static final String UPDATE_CONFIG_COMMAND = "-updateConfig";
  public static final String DEPLOY_COMMAND = "-deploy";
  public static final String UNDEPLOY_COMMAND = "-undeploy";
  /**
   * Also accepted as a switch of -deploy, where its value is the web site.
   */
  public static final String BIND_WEB_APP_COMMAND = "-bindWebApp";
  public static final String APPLICATION_COMMAND = "-application";
  public static final String DEPLOY_CONNECTOR_COMMAND = "-deployconnector";
  public static final String UNDEPLOY_CONNECTOR_COMMAND = "-undeployconnector";

  public static final String FILE_SWITCH = "-file";
  public static final String DEPLOYMENT_NAME_SWITCH = "-deploymentName";
  public static final String TARGET_PATH_SWITCH = "-targetPath";
  public static final String PARENT_SWITCH = "-parent";
  public static final String DEPLOYMENT_DIRECTORY_SWITCH = "-deploymentDirectory";
  public static final String IIOP_CLIENT_JAR_SWITCH = "-iiopClientJar";
  public static final String NAME_SWITCH = "-name";
  public static final String NATIVE_LIB_PATH_SWITCH = "-nativeLibPath";
  public static final String GRANT_ALL_PERMISSIONS_SWITCH = "-grantAllPermissions";

  public static final String APPLICATION_START = "-start";
  public static final String APPLICATION_STOP = "-stop";
  /**
   * The same string as RESTART_COMMAND; the parser tells them apart by position, since this one
   * only counts after -application N.
   */
  public static final String APPLICATION_RESTART = "-restart";
  public static final String APPLICATION_ADD_USER = "-addUser";
  public static final String LIST_DATASOURCE = "-listDataSource";
  public static final String REMOVE_DATASOURCE = "-removeDataSource";
  public static final String TEST_DATASOURCE = "-testDataSource";
  public static final String INSTALL_DATASOURCE = "-installDataSource";
  public static final String UPDATE_EJB_MODULE = "-updateEJBModule";

  /**
   * Thrown with return code 0 rather than run as a command.
   */
  public static final String ADD_USER_MESSAGE =
    "-addUser  - no longer supported. Please use JAZN admin tool and ASControl for user management.";
}
