/*
 * Replaces one EJB module of a deployed application with a new archive, sent the same way as
 * deploy sends its archive.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

import java.io.File;

/**
 * -application A -updateEJBModule M -file F
 */
public class UpdateEJBModuleCommand extends AdminCommandBase
{
  private final String applicationName;
  private final String moduleName;
  private final File file;

  public UpdateEJBModuleCommand(String applicationName, String moduleName, String file)
  {
    this.applicationName = applicationName;
    this.moduleName = moduleName;
    this.file = new File(file);
  }

  protected void run(ApplicationServerAdministrator administrator) throws Exception
  {
    // A local server gets the absolute path with a null upload id; a remote one gets a null path
    // and the id of a fresh upload.
    administrator.updateEJBModule(applicationName, moduleName, getServerPath(file),
                                  getUploadId(administrator, file));
  }
}
