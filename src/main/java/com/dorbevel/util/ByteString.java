package com.dorbevel.util;

import java.io.UnsupportedEncodingException;

/**
 * A string kept as the bytes it arrived in: data holds the bytes, the valid ones run from offset
 * for length bytes. Request fields read from the wire are kept this way and turned into a String
 * only when asked for.
 */
public class ByteString
{
  public byte[] data;
  public int    offset;
  public int    length;

  public ByteString(String s)
  {
    this(toBytes(s));
  }

  public ByteString(byte[] data)
  {
    this(data, 0, data.length);
  }

  public ByteString(byte[] data, int offset, int length)
  {
    this.data= data;
    this.offset= offset;
    this.length= length;
  }

  /**
   * A copy of the valid bytes only, starting at index 0.
   */
  public byte[] getBytes()
  {
    byte[] bytes= new byte[length];
    System.arraycopy(data, offset, bytes, 0, length);
    return bytes;
  }

  public boolean startsWith(ByteString prefix)
  {
    if (prefix.length > length)
      return false;
    for (int i= 0; i < prefix.length; i++)
      if (data[offset + i] != prefix.data[prefix.offset + i])
        return false;
    return true;
  }

  public boolean endsWith(ByteString suffix)
  {
    if (suffix.length > length)
      return false;
    int start= offset + length - suffix.length;
    for (int i= 0; i < suffix.length; i++)
      if (data[start + i] != suffix.data[suffix.offset + i])
        return false;
    return true;
  }

  /**
   * Compares with a String the way String.compareTo does, 0 meaning equal.
   */
  public int compareTo(String s)
  {
    return toString().compareTo(s);
  }

  public String toString()
  {
    try
    {
      return new String(data, offset, length, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      return new String(data, offset, length);
    }
  }

  private static byte[] toBytes(String s)
  {
    try
    {
      return s.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      return s.getBytes();
    }
  }
}
