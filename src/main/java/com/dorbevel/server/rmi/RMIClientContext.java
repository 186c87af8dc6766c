package com.dorbevel.server.rmi;

import com.dorbevel.server.cluster.ServerIdentification;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import oracle.oc4j.rmi.ClientRmiTransport;

/**
 * A client's naming context of one application on an ORMI server (PROVIDER_URL), logged in as
 * SECURITY_PRINCIPAL with SECURITY_CREDENTIALS. It connects on first use, unless a connection
 * was added to it; for a lookup: URL it first asks the server for the servers of the application
 * and connects to them. Operations go to the first connection that is still alive.
 */
public class RMIClientContext extends RMIContext
{
  private final RMIClient client;
  private final List connections = new ArrayList();

  RMIClientContext(RMIClient client, String domain, Map props)
  {
    super(client, domain, props == null ? null : new Hashtable(props));
    this.client = client;
  }

  void addConnection(RMIClientConnection connection)
  {
    synchronized (connections)
    {
      connections.add(connection);
    }
  }

  void removeConnection(RMIClientConnection connection)
  {
    synchronized (connections)
    {
      connections.remove(connection);
    }
  }

  List getConnections()
  {
    synchronized (connections)
    {
      return new ArrayList(connections);
    }
  }

  private String getUserName()
  {
    Object principal = environment.get(Context.SECURITY_PRINCIPAL);
    return principal == null ? null : principal.toString();
  }

  private String getPassword()
  {
    Object credentials = environment.get(Context.SECURITY_CREDENTIALS);
    return credentials == null ? null : credentials.toString();
  }

  /**
   * Connects to the server of the URL, or, for a lookup: URL, to the servers it names.
   */
  void establishRemoteConnections() throws NamingException
  {
    RMILocation location = RMILocation.createRMILocation((String)environment.get(Context.PROVIDER_URL));
    try
    {
      if (location.isLookupURL())
      {
        establishLookupConnections(location, client, getUserName(), getPassword());
      }
      else
      {
        client.getConnection(
          ClientRmiTransport.createDirectTransport(location.getInetAddress(), location.getPort(), location.isSecure()),
          getUserName(), getPassword(), this);
      }
    }
    catch (IOException e)
    {
      throw RMIClientConnection.namingException(e);
    }
  }

  /**
   * Asks the server of the location which servers hold the application and connects to each
   * that answers.
   */
  void establishLookupConnections(RMILocation location, RMIClient rmiClient, String userName, String userPassword)
    throws IOException
  {
    ServerIdentification[] servers = RMIClientConnection.readClusterAvailability(
      rmiClient,
      ClientRmiTransport.createDirectTransport(location.getInetAddress(), location.getPort(), location.isSecure()),
      location.getApplication());
    NamingException last = null;
    for (int i = 0; i < servers.length; i++)
    {
      try
      {
        rmiClient.getConnection(
          ClientRmiTransport.createDirectTransport(InetAddress.getByName(servers[i].getHost()), servers[i].getPort(), false),
          userName, userPassword, this);
      }
      catch (NamingException e)
      {
        last = e;
      }
    }
    if (getConnections().isEmpty())
    {
      throw (IOException)new IOException("No server of " + location + " could be reached" +
                                         (last == null ? "" : ": " + last.getMessage())).initCause(last);
    }
  }

  /**
   * A live connection, connecting when there is none.
   */
  RMIClientConnection getConnection() throws NamingException
  {
    List current = getConnections();
    for (int i = 0; i < current.size(); i++)
    {
      RMIClientConnection connection = (RMIClientConnection)current.get(i);
      if (connection.getTransport().isConnected())
        return connection;
    }
    establishRemoteConnections();
    current = getConnections();
    if (current.isEmpty())
      throw new NamingException("Not connected to " + environment.get(Context.PROVIDER_URL));
    return (RMIClientConnection)current.get(0);
  }

  public Object lookup(String name) throws NamingException
  {
    if (name.length() == 0)
      return this;
    return getConnection().lookup(name);
  }

  public Object lookupLocalObject(String name) throws NamingException
  {
    return lookup(name);
  }

  public void bind(String name, Object object) throws NamingException
  {
    getConnection().bind(name, object, false);
  }

  public void rebind(String name, Object object, int modifier) throws NamingException
  {
    getConnection().bind(name, object, true);
  }

  public void unbind(String name) throws NamingException
  {
    getConnection().unbind(name);
  }

  public void rename(String oldName, String newName) throws NamingException
  {
    throw new OperationNotSupportedException("rename is not supported over ORMI");
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    List pairs = getConnection().list(name);
    List bindings = new ArrayList();
    for (int i = 0; i < pairs.size(); i++)
    {
      javax.naming.NameClassPair pair = (javax.naming.NameClassPair)pairs.get(i);
      bindings.add(new javax.naming.Binding(pair.getName(), pair.getClassName(), null));
    }
    return new RMIServerContext.ListEnumeration(bindings, false);
  }

  /**
   * Each listed name with the object looked up under it.
   */
  public NamingEnumeration listBindings(String name) throws NamingException
  {
    List pairs = getConnection().list(name);
    List bindings = new ArrayList();
    for (int i = 0; i < pairs.size(); i++)
    {
      javax.naming.NameClassPair pair = (javax.naming.NameClassPair)pairs.get(i);
      bindings.add(new javax.naming.Binding(pair.getName(), pair.getClassName(), lookup(pair.getName())));
    }
    return new RMIServerContext.ListEnumeration(bindings, true);
  }

  /**
   * The connections stay: proxies looked up through this context keep using them.
   */
  public void close() throws NamingException
  {
  }
}
