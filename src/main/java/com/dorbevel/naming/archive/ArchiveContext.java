package com.dorbevel.naming.archive;

import java.io.File;

/**
 * The archives this server reads are opened and closed by their readers; none is kept open here.
 */
public class ArchiveContext
{
  /**
   * Closes the archive kept open for that file.
   * @return true if an open archive was closed: never, as none is kept open here
   */
  public static boolean close(File archive)
  {
    return false;
  }
}
