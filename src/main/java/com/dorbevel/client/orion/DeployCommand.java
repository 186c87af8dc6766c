/*
 * Deploys an archive, naming it either by a path on the server or by an upload id, and can save
 * the client jar the server returns.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

import java.io.File;
import java.io.FileOutputStream;

/**
 * -deploy -file F -deploymentName N [-bindWebApp S] [-targetPath P] [-parent A]
 * [-deploymentDirectory D] [-iiopClientJar J]. The client jar the server returns is written to J.
 */
public class DeployCommand extends AdminCommandBase
{
  private final File file;
  private final String deploymentName;
  private final String webSite;
  private final String targetPath;
  private final String parent;
  private final String deploymentDirectory;
  private final String clientJar;

  public DeployCommand(String file, String deploymentName, String webSite, String targetPath,
                       String parent, String deploymentDirectory, String clientJar)
  {
    this.file = new File(file);
    this.deploymentName = deploymentName;
    this.webSite = webSite;
    this.targetPath = targetPath;
    this.parent = parent;
    this.deploymentDirectory = deploymentDirectory;
    this.clientJar = clientJar;
  }

  protected void run(ApplicationServerAdministrator administrator) throws Exception
  {
    // Arguments are evaluated left to right, so for a remote server the file is uploaded before
    // deploy is called; a local server gets the absolute path and a null upload id. The last
    // argument asks for a client jar only when -iiopClientJar was given.
    byte[] jar = administrator.deploy(getServerPath(file), getUploadId(administrator, file),
                                      deploymentName, targetPath, parent, deploymentDirectory,
                                      webSite, clientJar != null);
    // Nothing is written when the server returns no jar, even if one was asked for.
    if (clientJar != null && jar != null) {
      // Creates or overwrites the file at the given path; finally closes it even when the write
      // fails.
      FileOutputStream out = new FileOutputStream(clientJar);
      try {
        out.write(jar);
      }
      finally {
        out.close();
      }
    }
  }
}
