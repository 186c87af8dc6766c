/*
 * Starts, stops or restarts one named application through the administrator.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

/**
 * -application N -start, -stop or -restart.
 */
public class ApplicationCommand extends AdminCommandBase
{
  private final String applicationName;
  private final String action;

  public ApplicationCommand(String applicationName, String action)
  {
    this.applicationName = applicationName;
    this.action = action;
  }

  protected void run(ApplicationServerAdministrator administrator) throws Exception
  {
    // Any action other than start or stop restarts the application; the parser only builds this
    // command with those three actions.
    if (action.equals(APPLICATION_START))
      administrator.startApplication(applicationName);
    else if (action.equals(APPLICATION_STOP))
      administrator.stopApplication(applicationName);
    else
      administrator.restartApplication(applicationName);
  }
}
