/*
 * Deploys a resource adapter archive under a name, with an optional native library path and a flag
 * that the parser sets from whether -grantAllPermissions is present.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

import java.io.File;

/**
 * -deployconnector -file F -name N [-nativeLibPath P] [-grantAllPermissions]
 */
public class DeployConnectorCommand extends AdminCommandBase
{
  private final File file;
  private final String name;
  private final String nativeLibPath;
  private final boolean grantAllPermissions;

  public DeployConnectorCommand(String file, String name, String nativeLibPath,
                                boolean grantAllPermissions)
  {
    this.file = new File(file);
    this.name = name;
    this.nativeLibPath = nativeLibPath;
    this.grantAllPermissions = grantAllPermissions;
  }

  protected void run(ApplicationServerAdministrator administrator) throws Exception
  {
    // Just as in DeployCommand, the file reaches the server either as a local path or as an upload
    // id, never both.
    administrator.deployConnector(getServerPath(file), getUploadId(administrator, file), name,
                                  nativeLibPath, grantAllPermissions);
  }
}
