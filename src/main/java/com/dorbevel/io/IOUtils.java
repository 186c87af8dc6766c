package com.dorbevel.io;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers shared by the ORMI protocol and the AJP reader. A compressed int is written in
 * 7-bit groups, lowest first, the high bit of each byte telling that another byte follows, so
 * values below 128 take one byte. A UTF string is its compressed byte length followed by its UTF-8
 * bytes.
 */
public class IOUtils
{
  public static void writeCompressedInt(OutputStream out, int value)
    throws IOException
  {
    while ((value & ~0x7F) != 0)
    {
      out.write((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    out.write(value);
  }

  public static int readCompressedInt(InputStream in)
    throws IOException
  {
    int value = 0;
    int shift = 0;
    int b;
    do
    {
      b = in.read();
      if (b < 0)
        throw new EOFException();
      value |= (b & 0x7F) << shift;
      shift += 7;
    }
    while ((b & 0x80) != 0);
    return value;
  }

  public static void writeUTF(OutputStream out, String text)
    throws IOException
  {
    byte[] data = text.getBytes("UTF-8");
    writeCompressedInt(out, data.length);
    out.write(data);
  }

  public static String readUTF(InputStream in)
    throws IOException
  {
    byte[] data = new byte[readCompressedInt(in)];
    readFully(in, data, 0, data.length);
    return new String(data, "UTF-8");
  }

  /**
   * Reads exactly length bytes into the buffer, or throws EOFException.
   */
  public static void readFully(InputStream in, byte[] buffer, int offset, int length)
    throws IOException
  {
    while (length > 0)
    {
      int read = in.read(buffer, offset, length);
      if (read < 0)
        throw new EOFException();
      offset += read;
      length -= read;
    }
  }

  public static byte[] getContent(File file)
    throws IOException
  {
    FileInputStream in = new FileInputStream(file);
    try
    {
      byte[] data = new byte[(int)file.length()];
      readFully(in, data, 0, data.length);
      return data;
    }
    finally
    {
      in.close();
    }
  }
}
