package com.dorbevel.server.rmi;

import com.dorbevel.io.ClassLoaderObjectInputStream;
import com.dorbevel.net.NetworkConnection;
import com.dorbevel.security.User;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Map;

import oracle.oc4j.common.CommonThreadState;
import oracle.oc4j.rmi.RmiCommandSource;
import oracle.oc4j.rmi.RmiTransport;
import oracle.oc4j.rmi.ServerRmiTransport;
import oracle.oc4j.util.LRUMap;

/**
 * The server end of one client's ORMI connection. On its thread it greets the client (an int:
 * ORMI_VERSION; a refused address got MESSAGE_BAD_IP from RMIServer.connect instead), reads the
 * login (an int, ORMI_VERSION, then the application, user name and password as UTF) and answers
 * MESSAGE_LOGIN_OK or MESSAGE_INVALID_LOGIN as an int, then serves requests through its message
 * handler until the connection ends. A first int of PROTOCOL_CLUSTERAVAILABILITYLOOKUP instead
 * asks, with an application name, for the servers of that application.
 */
public class RMIServerConnection extends RMIConnection implements LRUMap.Listener
{
  static final int ORMI_VERSION = 1;

  private final RMIServer server;
  private final NetworkConnection connection;
  private final ServerRmiTransport transport;
  private ServerRmiMessageHandler handler;
  private User user;
  private final User localUser;
  private Map lruMembership;
  private volatile boolean ended;

  public RMIServerConnection(RMIServer server, NetworkConnection connection)
  {
    this(server, connection, null, null);
  }

  private RMIServerConnection(RMIServer server, NetworkConnection connection,
                              ServerRmiMessageHandler handler, User localUser)
  {
    super(server);
    this.server = server;
    this.connection = connection;
    this.transport = new ServerRmiTransport(connection);
    this.handler = handler;
    this.localUser = localUser;
  }

  /**
   * Serves a connection from this process (LocalClientRmiTransport) through the given handler,
   * logged in as the given user whatever name and password it sends.
   */
  public static void startLocalConnection(RMIServer server, NetworkConnection connection,
                                          ServerRmiMessageHandler handler, User user)
  {
    new RMIServerConnection(server, connection, handler, user).startConnection();
  }

  void startConnection()
  {
    server.getConnectionThreadPool().launch(this);
  }

  protected RmiCommandSource.MessageIn receiveInputMessage() throws IOException
  {
    return transport.receiveMessage();
  }

  protected RmiTransport getTransport()
  {
    return transport;
  }

  protected boolean isDisconnectOnInterrupt()
  {
    return false;
  }

  protected void initializeConnectionThread()
  {
    CommonThreadState.getCurrent().reset();
  }

  protected String getConnectionThreadName(Thread thread)
  {
    return "RMIServerConnection " + connection.getInetAddress();
  }

  protected boolean mayStartConnectionThread() throws IOException
  {
    transport.openOutputStream();
    RMIOutputStream out = transport.getObjectOutputStream();
    out.writeInt(ORMI_VERSION);
    out.flush();
    transport.openInputStream();
    ObjectInputStream in = transport.getObjectInputStream();
    int kind = in.readInt();
    if (kind == PROTOCOL_CLUSTERAVAILABILITYLOOKUP)
    {
      server.writePeerServerIdentifications(out, in.readUTF());
      resetState("Cluster lookup answered");
      return false;
    }
    String domain = emptyToNull(in.readUTF());
    String name = in.readUTF();
    String password = in.readUTF();
    User loggedIn = localUser != null ? localUser : login(domain, name, password);
    if (loggedIn == null)
    {
      out.writeInt(MESSAGE_INVALID_LOGIN);
      out.flush();
      server.log("ORMI login refused for user '" + name + "' from " + connection.getInetAddress());
      resetState("Invalid login");
      return false;
    }
    user = loggedIn;
    if (handler == null)
    {
      handler = ServerRmiMessageHandler.createMessageHandler(server, domain, getProtocol(),
                                                             server.getRequestThreadPool(), false);
    }
    server.addHandler(this);
    out.writeInt(MESSAGE_LOGIN_OK);
    out.flush();
    return true;
  }

  /**
   * The user of the application with that name and password; with localhost-is-admin, a client
   * on this machine that fails is let in as the administrator.
   */
  private User login(String domain, String name, String password)
  {
    try
    {
      User candidate = server.getUserByName(domain, name);
      if (candidate.authenticate(password))
        return candidate;
    }
    catch (IOException e)
    {
      // unknown application or user: refused below
    }
    if (server.isLocalhostAdmin() && isLocal(connection.getInetAddress()))
      return server.getUserManager().getAdminUser();
    return null;
  }

  private static boolean isLocal(InetAddress address)
  {
    try
    {
      return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  private static String emptyToNull(String text)
  {
    return text.length() == 0 ? null : text;
  }

  public void processReceivedCommand(int command, ClassLoaderObjectInputStream in) throws IOException
  {
    if (lruMembership != null)
      lruMembership.get(this);
    if (isRequest(command))
      handler.handleRequest(command, in, transport, user, connection);
    else
      handleOrmiCommand(command, in);
  }

  private static boolean isRequest(int command)
  {
    for (int i = 0; i < ORMI_REQUESTS.length; i++)
    {
      if (command == ORMI_REQUESTS[i])
        return true;
    }
    return false;
  }

  protected void receiveDomainSetting(String domainName)
  {
    handler.setDomain(emptyToNull(domainName));
  }

  protected void resetState(String disconnectMessage)
  {
    super.resetState(disconnectMessage);
    ended = true;
    server.removeHandler(this);
    if (lruMembership != null)
      lruMembership.remove(this);
    if (handler != null && localUser == null)
      handler.releaseAll();
  }

  /**
   * Ends this connection when it serves the context being closed.
   */
  void closeContext(RMIContext context, String reason)
  {
    if (handler != null && handler.getContext() == context)
      disconnect(reason, false);
  }

  /**
   * The map of the server's connections that this one belongs to; a connection that already
   * ended leaves it at once.
   */
  void setLRUMapMembership(Map membership)
  {
    lruMembership = membership;
    if (ended)
      membership.remove(this);
  }

  /**
   * Dropped as the least recently used connection when one more than the most allowed
   * connected.
   */
  public void removedFromLRUMap()
  {
    lruMembership = null;
    disconnect("Connection dropped: the server's connection limit was reached", false);
  }

  public String toString()
  {
    return "RMIServerConnection[" + connection.getInetAddress() + ", " + user + "]";
  }
}
