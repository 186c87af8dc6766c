/*
 * Holds the command-line switch names of the offline commands and the usage text that the console
 * prints. Oc4jAdminConsole compares the first or fourth argument against the command constants to
 * find offline commands, and prints getUsage when run with no arguments or with -help first.
 * Everything is static, so the class needs no instance or setup before use.
 */
package com.dorbevel.client.orion;

/**
 * Only static members are defined here; the class serves as a holder for switch names and text and
 * is never instantiated in the shown code.
 */
public class AdminCommandUsage implements AdminCommandConstants
{
  /**
   * These three command values are compared exactly, case included, against the first or fourth
   * argument in Oc4jAdminConsole.executeCommand. Changing one changes the switch users must type,
   * so the matching line in usage has to change with it.
   */
  public static final String CONVERT_DATASOURCE_CONFIGURATION_COMMAND = "-convertDataSourceConfiguration";
  /**
   * Constants 13 to 16 below name the sub-switches that the usage text lists under both
   * -analyzeTransactionLogs and -updateTransactionLogs; keep their spelling in step with that
   * text.
   */
  public static final String ANALYZE_JTA_LOGS_COMMAND = "-analyzeTransactionLogs";
  /**
   * Per the usage text, -logType takes "file" or "database"; -username and -password apply only to
   * database logging.
   */
  public static final String ANALYZE_JTA_LOGS_COMMAND_LOG_TYPE = "-logType";
  public static final String ANALYZE_JTA_LOGS_COMMAND_LOCATION = "-location";
  public static final String ANALYZE_JTA_LOGS_COMMAND_USERNAME = "-username";
  public static final String ANALYZE_JTA_LOGS_COMMAND_PASSWORD = "-password";
  /**
   * Constants 18 to 20 are the extra sub-switches of -updateTransactionLogs; per the usage text,
   * each takes two values, the old one followed by the new one.
   */
  public static final String UPDATE_JTA_LOGS_COMMAND = "-updateTransactionLogs";
  public static final String UPDATE_JTA_LOGS_COMMAND_INSTANCEID = "-instanceId";
  public static final String UPDATE_JTA_LOGS_COMMAND_BRANCH_LOCATION = "-branchLocation";
  public static final String UPDATE_JTA_LOGS_COMMAND_BRANCH_ARG = "-branchArg";
  
  /**
   * The help text is built once, when the class loads, as a single string from joined literals;
   * each usage line ends in its own \n. It documents the connected form, in which url, username
   * and password come before the command in that order, because executeCommand consumes them in
   * exactly that sequence. Switches accepted by AdminCommandUtils.parseInput and the offline
   * commands above appear here too, so renaming any of them means editing this text as well.
   */
  private static String usage = 
"Usage: \n" +
"java -jar admin.jar [-help] - print out this usage\n\n" +
"java -jar admin.jar ormi://host.domain.com<:port> username password [command]\n" +
"Commands are:\n" +
"-shutdown [force|ordinary] [reason] - shuts the entire server down\n" +
"-restart [reason] - restarts the entire server\n" +
"-deploy [subswitches] - (re)deploys an application. Sub-switches are:\n" +
"   -file [filename] - Enterprise Archive to deploy\n" +
"   -deploymentName [name] - Name of the application deployment\n" +
"   -bindWebApp [web-site name] - Web site to which web-modules are to be bound\n" +
"   -targetPath [path] - The path on the remote OS to place the archive at. If not specified the applications directory is used\n" +
"   -parent [name] - Specifying parent application of this application, the default is the global ('default') application\n" +
"   -deploymentDirectory [path] - Root of the deployment configurations, \"[NONE]\" to place them inside the .ear\n" +
"   -iiopClientJar - the path on the local OS to place the jar file containing the application client stubs\n" +
"-undeploy [application name] - remove a previously deployed application\n" +
"-bindWebApp [application deployment name] [web-app name] [web-site name] [context root] - binds a web app to the specified site + root\n" +
"-application [name] [command] - application specific command, subcommands includes:\n" +
"   -restart - restarts the application, this will trigger auto-deployment if enabled and a file has been touched\n" +
"   -start - starts the application and all its child application(s) \n" +
"   -stop - stop the application and all its child application(s)\n" +
"   -addUser  - no longer supported. Please use JAZN admin tool and ASControl for user management.\n" +
"   -listDataSource - lists the installed datasources\n" +
"   -removeDataSource - removes an existing datasource, arguments are:\n" +
"      -location [location] - the namespace location for the source, for instance jdbc/DefaultDS\n" +
"   -testDataSource - tests an existing datasource, arguments are:\n" +
"      -location [location] - the namespace location for the source, for instance jdbc/DefaultDS\n" +
"      -username [username] - the username to login\n" +
"      -password [password] - the password to login\n" +
"   -installDataSource - installs a new datasource using old-style configuration settings (for backward compatibility.)\n" +
"      Arguments are:\n" +
"      -jar [path] - path to a jar file to add to the server's library\n" +
"      -url [url] - the JDBC database URL\n" +
"      -location [location] - the namespace location for the raw source, for instance jdbc/DefaultRawDS\n" +
"      -pooledLocation [pooledLocation] - the namespace location for the pooled source, for instance jdbc/DefaultPooledDS\n" +
"      -xaLocation [xaLocation] - the namespace location for the XA source, for instance jdbc/xa/DefaultXADS\n" +
"      -ejbLocation [ejbLocation] - the namespace location for the EJB source, for instance jdbc/DefaultEJBDS - this is the source usually used by applications\n" +
"      -username [username] - the username to login \n" +
"      -password [password] - the password to login \n" +
"      -connectionDriver [drivername] - the JDBC database driver class, for instance com.mydb.Driver\n" +
"      -className [className] - the datasource class name, for instance com.dorbevel.sql.DriverManagerDataSource\n" +
"      -sourceLocation [sourceLocation] - the underlying data source of this specialized data source\n" +
"      -xaSourceLocation [xaSourceLocation] - the underlying XADataSource of this specialized data source\n" +
"   -updateEJBModule [module] - updates an existing ejb module, arguments are:\n" +
"      -file [path] - path to the updated ejb jar file\n" +
"-deployconnector - deploy a Connector Architecture compliant resource adapter (RAR), arguments are:\n" +
"   -file [path] - path to the Resource Adapter Archive to deploy\n" +
"   -name [name] - name of the resource adapter deployment\n" +
"   -nativeLibPath [path] - path to the native libraries within the RAR archive\n" +
"   -grantAllPermissions - grant all runtime permissions requested by the RAR\n" +
"-undeployconnector - undeploy a Connector Architecture compliant resource adapter (RAR), arguments are:\n" +
"   -name [name] - name of the resource adapter deployment\n" +
"-updateConfig - trigger oc4j server to check the configuration file changes\n" +
"-convertDataSourceConfiguration - converts a data sources configuration file. Arguments are:\n" +
"   <legacyFileName> - The fully qualified path of the file to convert\n" +
"   <convertedFileName> - The fully qualified path of the file in which to write the converted configuration\n" +
"-analyzeTransactionLogs - provides offline analysis of transaction log files.  Do not use this utility if OC4J is running (use EM instead).\n" +
"   Arguments are:\n" + 
"   -logType [\"file\" | \"database\"] - The store type\n" +
"   -location [location]- The location of the store \n" +
"     (the directory for file logging or the connection url for database logging)\n" + 
"   -username [username] - Applies only to database logging\n" +
"   -password [password] - Applies only to database logging\n" +
"-updateTransactionLogs - provides offline updates of transaction log files.\n" +
"    Do not use this utility if OC4J is running. \n" +
"     Arguments are:\n" + 
"   -logType [\"file\" | \"database\"] - The store type\n" +
"   -location [location]- The location of the store (the directory for file logging or the connection url for database logging)\n" + 
"   -username [username] - Applies only to database logging\n" +
"   -password [password] - Applies only to database logging\n" +
"   -instanceId [old instance id] [new instanceid] - The oc4j instance id associated with this log\n" + 
"     Applies only to database logging\n" +	
"   -branchLocation [old branch location] [new branch location] - The location of the branch, generally the jndi location prefixed by the application name\n" +
"   -branchArg [old branch arg] [new branch arg] - The argument for the branch, eg the container managed signon username\n";
	
  /**
   * Returns the same shared string on every call; main prints it and then exits with status 9.
   */
  public static String getUsage()
  {
    return usage;
  }

  public static void foo()
  {
  }
}
