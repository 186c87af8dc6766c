package com.dorbevel.naming.archive;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * Keeps the archives opened for reading by path, so that one archive is opened once and can be
 * closed before its file is removed.
 */
public class ArchiveContext
{
  private static Map openArchives = new HashMap();

  /**
   * Opens the archive, or returns the one already open for that file.
   */
  public static JarFile open(File archive) throws IOException
  {
    String key = archive.getAbsolutePath();
    synchronized (openArchives)
    {
      JarFile jar = (JarFile) openArchives.get(key);
      if (jar == null)
      {
        jar = new JarFile(archive);
        openArchives.put(key, jar);
      }
      return jar;
    }
  }

  /**
   * Closes the archive open for that file.
   * @return true if an open archive was closed
   */
  public static boolean close(File archive)
  {
    JarFile jar;
    synchronized (openArchives)
    {
      jar = (JarFile) openArchives.remove(archive.getAbsolutePath());
    }
    if (jar == null)
      return false;
    try
    {
      jar.close();
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }
}
