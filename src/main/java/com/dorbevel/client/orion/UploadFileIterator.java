/*
 * Reads a file in fixed-size chunks, always one chunk ahead, so hasMoreBytes is true only while a
 * chunk is waiting. The constructor reads the first chunk, so an empty file has none. Each
 * getBytes hands out the waiting chunk and reads the next one.
 */
package com.dorbevel.client.orion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a file in chunks for AdminCommandUtils.uploadFile. The stream is closed after the last
 * chunk.
 */
public class UploadFileIterator
{
  /**
   * 65,536 bytes; a 150,000-byte file comes in chunks of 65,536, 65,536 and 18,928.
   */
  static final int CHUNK_SIZE = 64 * 1024;

  private FileInputStream in;
  private byte[] next;

  public UploadFileIterator(File file) throws IOException
  {
    in = new FileInputStream(file);
    // Opening and the first read both happen here, so an empty file closes its stream at once.
    readNext();
  }

  public boolean hasMoreBytes()
  {
    return next != null;
  }

  public byte[] getBytes() throws IOException
  {
    byte[] result = next;
    // Reads ahead before returning, so a file of exactly 65,536 bytes reports no more bytes right
    // after its single chunk.
    readNext();
    return result;
  }

  private void readNext() throws IOException
  {
    next = null;
    // Once the stream has been closed and set to null, every later call leaves next null.
    if (in == null)
      return;
    byte[] buffer = new byte[CHUNK_SIZE];
    int len = 0;
    int read;
    // read can return fewer bytes than asked, so the loop keeps filling until the buffer is full
    // or read reports end of file.
    while (len < buffer.length && (read = in.read(buffer, len, buffer.length - len)) > 0)
      len += read;
    if (len == 0) {
      in.close();
      in = null;
      return;
    }
    if (len < buffer.length) {
      next = new byte[len];
      // A short last chunk is copied to its exact length, so callers never see unused buffer
      // space.
      System.arraycopy(buffer, 0, next, 0, len);
    }
    else
      next = buffer;
  }
}
