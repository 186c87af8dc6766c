/*
 * Asks the administrator to update its configuration; it takes no arguments.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

/**
 * -updateConfig
 */
public class UpdateConfigCommand extends AdminCommandBase
{
  protected void run(ApplicationServerAdministrator administrator) throws Exception
  {
    administrator.updateConfig();
  }
}
