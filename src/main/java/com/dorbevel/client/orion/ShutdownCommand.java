/*
 * Asks the administrator to shut the server down, either forced or ordinary.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

/**
 * -shutdown [force|ordinary] [reason]
 */
public class ShutdownCommand extends AdminCommandBase
{
  private final boolean force;
  private final String reason;

  public ShutdownCommand(boolean force, String reason)
  {
    this.force = force;
    this.reason = reason;
  }

  protected void run(ApplicationServerAdministrator administrator) throws Exception
  {
    // force is true only for the word "force"; reason may be null.
    administrator.shutdown(force, reason);
  }
}
