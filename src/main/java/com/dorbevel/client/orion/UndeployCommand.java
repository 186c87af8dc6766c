/*
 * Removes one deployed application, named by the single positional argument.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

/**
 * -undeploy N
 */
public class UndeployCommand extends AdminCommandBase
{
  private final String applicationName;

  public UndeployCommand(String applicationName)
  {
    this.applicationName = applicationName;
  }

  protected void run(ApplicationServerAdministrator administrator) throws Exception
  {
    // The name is the one given to -undeploy.
    administrator.undeploy(applicationName);
  }
}
