/*
 * Parses ORMI URL strings into host, port, SSL flag, lookup flag and application name. The one way
 * to create a location is createRMILocation, which rejects null, unknown schemes, bad ports and
 * empty hosts with a NamingException. Instances never change after creation; the host stays a
 * string and is resolved again on each getInetAddress or isLocal call.
 */
package com.dorbevel.server.rmi;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.naming.NamingException;

/**
 * An ORMI URL: ormi://host:port[/application], ormis://... for SSL, and lookup:ormi://... (or
 * lookup:ormis://...) for a client that first asks the server which servers hold the application.
 * A missing port is the default ORMI (23791) or ORMIS (23943) port.
 */
public class RMILocation
{
  /**
   * The default ORMI port comes from RMIServerConfig.DEFAULT_PORT.
   */
  public static final int DEFAULT_ORMIS_PORT = 23943;

  /**
   * Kept exactly as passed, untrimmed, for toString and error messages.
   */
  private final String url;
  private final String host;
  private final int port;
  private final boolean secure;
  private final boolean lookupURL;
  private final String application;

  private RMILocation(String url, String host, int port, boolean secure, boolean lookupURL, String application)
  {
    this.url = url;
    this.host = host;
    this.port = port;
    this.secure = secure;
    this.lookupURL = lookupURL;
    this.application = application;
  }

  public static RMILocation createRMILocation(String url) throws NamingException
  {
    if (url == null)
      throw new NamingException("Missing ORMI URL");
    String rest = url.trim();
    boolean lookup = false;
    if (rest.startsWith("lookup:"))
    {
      lookup = true;
      rest = rest.substring("lookup:".length());
    }
    boolean secure;
    if (rest.startsWith("ormi://"))
    {
      secure = false;
      rest = rest.substring("ormi://".length());
    }
    else if (rest.startsWith("ormis://"))
    {
      secure = true;
      rest = rest.substring("ormis://".length());
    }
    else
    {
      throw new NamingException("Not an ORMI URL (ormi[s]://<host>:<port>[/application]): " + url);
    }
    String application = null;
    int slash = rest.indexOf('/');
    if (slash >= 0)
    {
      application = rest.substring(slash + 1);
      if (application.length() == 0)
        application = null;
      rest = rest.substring(0, slash);
    }
    int port = secure ? DEFAULT_ORMIS_PORT : RMIServerConfig.DEFAULT_PORT;
    // The port follows the last colon: "h:1234" gives host "h" and port 1234, while "h" alone
    // keeps the scheme's default port.
    int colon = rest.lastIndexOf(':');
    String host = rest;
    if (colon >= 0)
    {
      host = rest.substring(0, colon);
      try
      {
        port = Integer.parseInt(rest.substring(colon + 1));
      }
      catch (NumberFormatException e)
      {
        throw new NamingException("Invalid port in ORMI URL: " + url);
      }
      // Only 1 to 65535 are accepted, so ":0" and ":70000" both fail.
      if (port <= 0 || port > 65535)
        throw new NamingException("Invalid port in ORMI URL: " + url);
    }
    if (host.length() == 0)
      throw new NamingException("Missing host in ORMI URL: " + url);
    return new RMILocation(url, host, port, secure, lookup, application);
  }

  public boolean isLookupURL()
  {
    return lookupURL;
  }

  /**
   * True when the host is this machine: a loopback address or one of its interfaces' addresses.
   */
  public boolean isLocal() throws UnknownHostException
  {
    InetAddress address = getInetAddress();
    // Loopback and wildcard addresses count as local without asking the network interfaces.
    if (address.isLoopbackAddress() || address.isAnyLocalAddress())
      return true;
    try
    {
      // No interface owning the address yields null, and an interface query failure is read as not
      // local.
      return NetworkInterface.getByInetAddress(address) != null;
    }
    catch (SocketException e)
    {
      return false;
    }
  }

  public InetAddress getInetAddress() throws UnknownHostException
  {
    // Resolves again on every call; an unresolvable host surfaces as UnknownHostException.
    return InetAddress.getByName(host);
  }

  public int getPort()
  {
    return port;
  }

  public boolean isSecure()
  {
    return secure;
  }

  /**
   * The application named by the URL, or null for the default one.
   */
  public String getApplication()
  {
    return application;
  }

  public String toString()
  {
    return url;
  }
}
