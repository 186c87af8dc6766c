package com.dorbevel.util;

/**
 * The web server's settings that are read from system properties.
 */
public class HTTPProperties
{
  /**
   * http.ajp.packetSize: the largest AJP packet, header included (default 8192, the AJP 1.3 size).
   */
  public static int getAjpPacketSize()
  {
    return Integer.getInteger("http.ajp.packetSize", 8192).intValue();
  }

  /**
   * http.ajp.useUnparsedUri: whether getRequestURI gives the URI as the web server received it
   * (the req_uri attribute) instead of the decoded one (default false).
   */
  public static boolean getAjpUseUnparsedUri()
  {
    return Boolean.getBoolean("http.ajp.useUnparsedUri");
  }

  /**
   * http.filterOnDispatch: whether filter mappings run on forward and include (default true).
   */
  public static boolean getFilterOnDispatch()
  {
    return !"false".equalsIgnoreCase(System.getProperty("http.filterOnDispatch"));
  }
}
