/*
 * Removes a deployed connector, named by the required -name switch.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

/**
 * -undeployconnector -name N
 */
public class UndeployConnectorCommand extends AdminCommandBase
{
  private final String name;

  public UndeployConnectorCommand(String name)
  {
    this.name = name;
  }

  protected void run(ApplicationServerAdministrator administrator) throws Exception
  {
    // getRequired ensures name is never null.
    administrator.undeployConnector(name);
  }
}
