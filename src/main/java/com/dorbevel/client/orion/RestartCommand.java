/*
 * Asks the administrator to restart the server, with an optional reason.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

/**
 * -restart [reason]
 */
public class RestartCommand extends AdminCommandBase
{
  private final String reason;

  public RestartCommand(String reason)
  {
    this.reason = reason;
  }

  protected void run(ApplicationServerAdministrator administrator) throws Exception
  {
    // The reason is null when no argument followed -restart.
    administrator.restart(reason);
  }
}
