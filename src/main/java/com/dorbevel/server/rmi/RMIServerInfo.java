package com.dorbevel.server.rmi;

import java.net.InetAddress;

/**
 * Another ORMI server that this one connects to, and the user it logs in as.
 */
public class RMIServerInfo
{
  final InetAddress address;
  final int port;
  final boolean secure;
  final String username;
  final String password;

  public RMIServerInfo(InetAddress address, int port, boolean secure, String username, String password)
  {
    this.address = address;
    this.port = port;
    this.secure = secure;
    this.username = username;
    this.password = password;
  }

  public String getOrmiUrl()
  {
    return (secure ? "ormis://" : "ormi://") + address.getHostAddress() + ":" + port;
  }
}
