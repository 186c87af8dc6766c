package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

import java.io.File;

/**
 * A parsed console command. execute runs it against the server's administrator; any failure
 * other than an AdminCommandException comes back as one with the failure's message and code 1.
 */
public abstract class AdminCommandBase implements AdminCommandConstants
{
  protected boolean isLocalHost;

  public void setIsLocalHost(boolean isLocalHost)
  {
    this.isLocalHost = isLocalHost;
  }

  public void execute(ApplicationServerAdministrator administrator)
    throws AdminCommandException
  {
    try {
      run(administrator);
    }
    catch (AdminCommandException e) {
      throw e;
    }
    catch (Exception e) {
      throw new AdminCommandException(e, e.getMessage());
    }
  }

  protected abstract void run(ApplicationServerAdministrator administrator) throws Exception;

  /**
   * The archive's path as the server sees it: the absolute path when the server runs on this
   * machine, else null and the file is uploaded (see getUploadId).
   */
  protected String getServerPath(File file)
  {
    return isLocalHost ? file.getAbsolutePath() : null;
  }

  protected Integer getUploadId(ApplicationServerAdministrator administrator, File file)
    throws AdminCommandException
  {
    return isLocalHost ? null : AdminCommandUtils.uploadFile(administrator, file, file.getName());
  }
}
