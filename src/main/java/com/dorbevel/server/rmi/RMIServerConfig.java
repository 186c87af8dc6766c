package com.dorbevel.server.rmi;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.server.ServerConfigBase;
import com.dorbevel.ssl.SSLConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The ORMI server's settings, read from the server's settings (a Properties):
 * <pre>
 * ormi.address                 address to listen on (default: all addresses)
 * ormi.port                    ORMI port (default 23791; 0 picks a free one; -1 none)
 * ormi.ssl.port                ORMIS port (default -1: none)
 * ormi.ssl.keystore            key store file of the ORMIS port
 * ormi.ssl.keystore.password   its password
 * ormi.max-connections         most client connections kept at once (default 0: no limit)
 * ormi.allow                   client addresses allowed to connect (default: all)
 * subject-propagation.allow    client addresses trusted to propagate subjects (default: all)
 * ormi.global-lookup           true: a name not bound in one application's context is looked up
 *                              in the others' (default false)
 * ormi.nodes                   names of other ORMI servers to connect to, each set by
 *                              ormi.node.NAME.address, .port, .secure, .user and .password
 * </pre>
 * Address lists are comma separated host names or addresses, optionally with a prefix length
 * (10.0.0.0/8), or *.
 */
public class RMIServerConfig extends ServerConfigBase
{
  public static final int DEFAULT_PORT = 23791;

  private InetAddress address;
  private int port = DEFAULT_PORT;
  private int sslPort = -1;
  private SSLConfig sslConfig;
  private int maxServerSockets;
  private AccessRegionSet accessRegionSet = new AccessRegionSet();
  private boolean globalJNDILookupEnabled;
  private List nodes = new ArrayList();

  public RMIServerConfig(Properties settings)
    throws UnknownHostException
  {
    String text = settings.getProperty("ormi.address");
    if (text != null && text.trim().length() > 0)
      address = InetAddress.getByName(text.trim());
    port = Integer.parseInt(settings.getProperty("ormi.port", String.valueOf(DEFAULT_PORT)).trim());
    sslPort = Integer.parseInt(settings.getProperty("ormi.ssl.port", "-1").trim());
    if (settings.getProperty("ormi.ssl.keystore") != null)
    {
      sslConfig = new SSLConfig(settings.getProperty("ormi.ssl.keystore"),
                                settings.getProperty("ormi.ssl.keystore.password"));
    }
    maxServerSockets = Integer.parseInt(settings.getProperty("ormi.max-connections", "0").trim());
    if (settings.getProperty("ormi.allow") != null)
      accessRegionSet.addRegions("ormi", settings.getProperty("ormi.allow"));
    if (settings.getProperty("subject-propagation.allow") != null)
      accessRegionSet.addRegions(RMIInterceptorContextImpl.OPERATION_SUBJECT_PROPAGATION,
                                 settings.getProperty("subject-propagation.allow"));
    globalJNDILookupEnabled = "true".equalsIgnoreCase(settings.getProperty("ormi.global-lookup"));
    StringTokenizer names = new StringTokenizer(settings.getProperty("ormi.nodes", ""), ", ");
    while (names.hasMoreTokens())
    {
      String prefix = "ormi.node." + names.nextToken() + ".";
      nodes.add(new RMIServerInfo(
        InetAddress.getByName(settings.getProperty(prefix + "address", "localhost")),
        Integer.parseInt(settings.getProperty(prefix + "port", String.valueOf(DEFAULT_PORT)).trim()),
        "true".equalsIgnoreCase(settings.getProperty(prefix + "secure")),
        settings.getProperty(prefix + "user"),
        settings.getProperty(prefix + "password")));
    }
  }

  public InetAddress getAddress()
  {
    return address;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public int getSslPort()
  {
    return sslPort;
  }

  public void setSslPort(int sslPort)
  {
    this.sslPort = sslPort;
  }

  public SSLConfig getSslConfig()
  {
    return sslConfig;
  }

  public int getMaxServerSockets()
  {
    return maxServerSockets;
  }

  public AccessRegionSet getAccessRegionSet()
  {
    return accessRegionSet;
  }

  public boolean isGlobalJNDILookupEnabled()
  {
    return globalJNDILookupEnabled;
  }

  /**
   * The other ORMI servers (RMIServerInfo) this server connects to.
   */
  public List getNodes()
  {
    return nodes;
  }
}
