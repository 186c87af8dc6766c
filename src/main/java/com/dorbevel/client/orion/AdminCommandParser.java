/*
 * Builds one AdminCommandBase subclass from a mutable argument list, which it consumes in place.
 * parse chooses a branch by the first argument. Positional commands read their values in a fixed
 * order, and switch commands go through parseSwitches and then getRequired. After the branch, any
 * argument left over is rejected, which catches extra positional values.
 */
package com.dorbevel.client.orion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the arguments after url, username and password into a command of AdminCommandUsage's
 * usage text. Unknown commands and switches give code 10, missing values code 11 (from
 * AdminCommandUtils.getNextArgument). -application N -addUser is answered here with code 0,
 * which Oc4jAdminConsole prints as success.
 */
public class AdminCommandParser implements AdminCommandConstants
{
  public static AdminCommandBase parse(List args) throws AdminCommandException
  {
    String command = AdminCommandUtils.getNextArgument(args, "command");
    AdminCommandBase result;

    if (command.equals(SHUTDOWN_COMMAND)) {
      boolean force = false;
      // An optional mode word comes first; without one, force stays false.
      if (!args.isEmpty() && (args.get(0).equals(SHUTDOWN_FORCE) ||
                              args.get(0).equals(SHUTDOWN_ORDINARY))) {
        force = args.remove(0).equals(SHUTDOWN_FORCE);
      }
      // For example, "-shutdown force bye" gives force true and reason "bye", while a bare
      // "-shutdown" gives false and null.
      result = new ShutdownCommand(force, args.isEmpty() ? null : (String)args.remove(0));
    }
    else if (command.equals(RESTART_COMMAND)) {
      result = new RestartCommand(args.isEmpty() ? null : (String)args.remove(0));
    }
    else if (command.equals(UPDATE_CONFIG_COMMAND)) {
      result = new UpdateConfigCommand();
    }
    else if (command.equals(DEPLOY_COMMAND)) {
      // The -bindWebApp value here is the web site that DeployCommand passes on.
      Map switches = parseSwitches(args, new String[] { FILE_SWITCH, DEPLOYMENT_NAME_SWITCH,
                                   BIND_WEB_APP_COMMAND, TARGET_PATH_SWITCH, PARENT_SWITCH,
                                   DEPLOYMENT_DIRECTORY_SWITCH, IIOP_CLIENT_JAR_SWITCH }, null);
      result = new DeployCommand(getRequired(switches, FILE_SWITCH),
                                 getRequired(switches, DEPLOYMENT_NAME_SWITCH),
                                 (String)switches.get(BIND_WEB_APP_COMMAND),
                                 (String)switches.get(TARGET_PATH_SWITCH),
                                 (String)switches.get(PARENT_SWITCH),
                                 (String)switches.get(DEPLOYMENT_DIRECTORY_SWITCH),
                                 (String)switches.get(IIOP_CLIENT_JAR_SWITCH));
    }
    else if (command.equals(UNDEPLOY_COMMAND)) {
      result = new UndeployCommand(AdminCommandUtils.getNextArgument(args, "<application name>"));
    }
    else if (command.equals(BIND_WEB_APP_COMMAND)) {
      result = new BindWebAppCommand(AdminCommandUtils.getNextArgument(args, "<application name>"),
                                     AdminCommandUtils.getNextArgument(args, "<web-app name>"),
                                     AdminCommandUtils.getNextArgument(args, "<web-site name>"),
                                     AdminCommandUtils.getNextArgument(args, "<context root>"));
    }
    else if (command.equals(APPLICATION_COMMAND)) {
      result = parseApplicationCommand(AdminCommandUtils.getNextArgument(args, "<application name>"),
                                       args);
    }
    else if (command.equals(DEPLOY_CONNECTOR_COMMAND)) {
      Map switches = parseSwitches(args, new String[] { FILE_SWITCH, NAME_SWITCH,
                                   NATIVE_LIB_PATH_SWITCH }, GRANT_ALL_PERMISSIONS_SWITCH);
      result = new DeployConnectorCommand(getRequired(switches, FILE_SWITCH),
                                          getRequired(switches, NAME_SWITCH),
                                          (String)switches.get(NATIVE_LIB_PATH_SWITCH),
                                          switches.containsKey(GRANT_ALL_PERMISSIONS_SWITCH));
    }
    else if (command.equals(UNDEPLOY_CONNECTOR_COMMAND)) {
      Map switches = parseSwitches(args, new String[] { NAME_SWITCH }, null);
      result = new UndeployConnectorCommand(getRequired(switches, NAME_SWITCH));
    }
    else {
      // Code 10 for an unknown command, the same as for an unknown switch.
      throw new AdminCommandException("Unknown command: " + command, 10);
    }

    // Only positional commands can leave arguments here, because parseSwitches reads until the
    // list is empty; for example, "-undeploy shop extra" fails with "Unknown switch: extra".
    if (!args.isEmpty())
      throw new AdminCommandException("Unknown switch: " + args.get(0), 10);
    return result;
  }

  private static AdminCommandBase parseApplicationCommand(String applicationName, List args)
    throws AdminCommandException
  {
    String action = AdminCommandUtils.getNextArgument(args, "<application command>");
    if (action.equals(APPLICATION_START) || action.equals(APPLICATION_STOP) ||
        action.equals(APPLICATION_RESTART)) {
      // The action string is kept and compared again in ApplicationCommand.run.
      return new ApplicationCommand(applicationName, action);
    }
    if (action.equals(APPLICATION_ADD_USER)) {
      // Empties the caller's list so that anything after -addUser is dropped, then answers with
      // the notice.
      args.clear();
      throw new AdminCommandException(ADD_USER_MESSAGE, 0);
    }
    if (action.equals(LIST_DATASOURCE) || action.equals(REMOVE_DATASOURCE) ||
        action.equals(TEST_DATASOURCE) || action.equals(INSTALL_DATASOURCE)) {
      // The rest of the arguments become a map, which DataSourceCommand reads under keys such as
      // location, username and password.
      return new DataSourceCommand(applicationName, action, AdminCommandUtils.parseInput(args));
    }
    if (action.equals(UPDATE_EJB_MODULE)) {
      // The module name is positional and must come before the -file switch.
      String moduleName = AdminCommandUtils.getNextArgument(args, "<module>");
      Map switches = parseSwitches(args, new String[] { FILE_SWITCH }, null);
      return new UpdateEJBModuleCommand(applicationName, moduleName,
                                        getRequired(switches, FILE_SWITCH));
    }
    throw new AdminCommandException("Unknown application command: " + action, 10);
  }

  /**
   * Reads "-switch value" pairs of the given switches, and the flag (a switch without value) when
   * one is given. The map is keyed by the switch, dash included.
   */
  private static Map parseSwitches(List args, String[] switches, String flag)
    throws AdminCommandException
  {
    Map result = new HashMap();
    while (!args.isEmpty()) {
      String name = AdminCommandUtils.getNextArgument(args, "switch");
      // Checked before the known switches; with a null flag this never matches.
      if (name.equals(flag)) {
        // Stored as Boolean.TRUE, so callers test a flag with containsKey and never cast it to
        // String.
        result.put(name, Boolean.TRUE);
        continue;
      }
      boolean known = false;
      for (int i = 0; i < switches.length; i++)
        known = known || switches[i].equals(name);
      if (!known)
        throw new AdminCommandException("Unknown switch: " + name, 10);
      // A repeated switch overwrites the earlier value, so "-file a.ear -file b.ear" keeps b.ear.
      result.put(name, AdminCommandUtils.getNextArgument(args, "argument following " + name));
    }
    return result;
  }

  private static String getRequired(Map switches, String name) throws AdminCommandException
  {
    String value = (String)switches.get(name);
    // A switch that never appeared gives code 11, for example "miss argument: -file".
    if (value == null)
      throw new AdminCommandException("miss argument: " + name, 11);
    return value;
  }
}
