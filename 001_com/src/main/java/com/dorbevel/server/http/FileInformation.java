package com.dorbevel.server.http;

/**
 * What the container knows of a file it serves: its length and last change, taken when the file
 * was looked up.
 */
public class FileInformation
{
  long length;
  long lastModified;
}
