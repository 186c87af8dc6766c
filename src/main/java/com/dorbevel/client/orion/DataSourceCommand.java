/*
 * Carries out one data source action for an application, using the switch map the parser built
 * from the remaining arguments.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

import java.util.List;
import java.util.Map;

/**
 * -application N -installDataSource, -listDataSource, -removeDataSource or -testDataSource, with
 * the switches as AdminCommandUtils.parseInput gives them.
 */
public class DataSourceCommand extends AdminCommandBase
{
  private final String applicationName;
  private final String action;
  private final Map settings;

  public DataSourceCommand(String applicationName, String action, Map settings)
  {
    this.applicationName = applicationName;
    this.action = action;
    this.settings = settings;
  }

  protected void run(ApplicationServerAdministrator administrator) throws Exception
  {
    if (action.equals(INSTALL_DATASOURCE)) {
      // The whole map goes to the server, so any key parseInput produced reaches it.
      administrator.installDataSource(applicationName, settings);
    }
    else if (action.equals(REMOVE_DATASOURCE)) {
      // Only the location key is read; other keys are ignored.
      administrator.removeDataSource(applicationName, (String)settings.get("location"));
    }
    else if (action.equals(TEST_DATASOURCE)) {
      administrator.testDataSource(applicationName, (String)settings.get("location"),
                                   (String)settings.get("username"),
                                   (String)settings.get("password"));
      System.out.println("Data source " + settings.get("location") + " tested successfully.");
    }
    else {
      // The final branch covers -listDataSource, the only action left after the parser's checks.
      List dataSources = administrator.listDataSources(applicationName);
      if (dataSources == null || dataSources.isEmpty())
        System.out.println("No data sources installed in application " + applicationName + ".");
      // The null test in the loop guard keeps a null list from failing after the message has been
      // printed.
      for (int i = 0; dataSources != null && i < dataSources.size(); i++) {
        String[] dataSource = (String[])dataSources.get(i);
        // Each entry is a String array, and its first three elements print separated by spaces.
        System.out.println(dataSource[0] + " " + dataSource[1] + " " + dataSource[2]);
      }
    }
  }
}
