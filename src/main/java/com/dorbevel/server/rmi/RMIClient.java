package com.dorbevel.server.rmi;

import com.dorbevel.server.ServerBase;
import com.dorbevel.server.SubjectPropagationInterceptor;
import com.dorbevel.util.ThreadPool;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import oracle.oc4j.common.CommonThreadState;
import oracle.oc4j.rmi.RmiTransport;
import oracle.oc4j.transaction.TransactionInterceptor;

/**
 * The ORMI client of a process: one per process (instance), which in a server process is its
 * RMIServer. It makes the naming contexts of ORMI URLs, holds the connections they log in with,
 * and the interceptors of its calls.
 */
public class RMIClient extends ServerBase
{
  /**
   * The process's client; RMIServer.getInstance guards it with the RMIClient class object.
   */
  static RMIClient instance;

  private final RMIInterceptorManager m_interceptorManager;
  private final List connections = new ArrayList();
  /**
   * The local:// context of each application, by URL: made once, as each holds a connection.
   */
  private final Map localContexts = new HashMap();
  private ThreadPool threadPool;
  private ThreadPool connectionThreadPool;

  protected RMIClient(RMIInterceptor[] interceptors)
  {
    m_interceptorManager = new RMIInterceptorManager(interceptors);
    // a process running an ORMI server is no remote client
    if (!isClientInstance())
      CommonThreadState.setRemoteFatClient(false);
  }

  /**
   * The process's client: its RMIServer if it runs one, else a plain client with the transaction
   * and subject propagation interceptors.
   */
  public static RMIClient getInstance()
  {
    synchronized (RMIClient.class)
    {
      if (instance == null)
      {
        instance = new RMIClient(new RMIInterceptor[] { new TransactionInterceptor(),
                                                        new SubjectPropagationInterceptor() });
      }
      return instance;
    }
  }

  public RMIInterceptorManager getInterceptorManager()
  {
    return m_interceptorManager;
  }

  boolean isClientInstance()
  {
    return true;
  }

  protected String getVersion()
  {
    return version;
  }

  /**
   * The context of the environment's PROVIDER_URL: local://application in a server process, else
   * an ORMI URL (RMILocation).
   */
  public RMIClientContext getContext(Hashtable env) throws NamingException
  {
    String url = (String)env.get(Context.PROVIDER_URL);
    if (url != null && url.startsWith("local://"))
    {
      if (!(this instanceof RMIServer))
        throw new NamingException("local:// contexts exist only in a server process: " + url);
      synchronized (localContexts)
      {
        if (!localContexts.containsKey(url) || !RMIContext.isGlobalJNDILookupEnabled())
          localContexts.put(url, ((RMIServer)this).createLocalClientContext(env));
        return (RMIClientContext)localContexts.get(url);
      }
    }
    RMILocation location = RMILocation.createRMILocation(url);
    return new RMIClientContext(this, location.getApplication(), env);
  }

  /**
   * Logs in over the transport and adds the connection to the context; its thread then reads the
   * server's responses.
   */
  RMIClientConnection getConnection(RmiTransport transport, String userName, String password,
                                    RMIClientContext context)
    throws NamingException
  {
    RMIClientConnection connection = new RMIClientConnection(this, transport, context.domain, context);
    connection.login(userName, password);
    synchronized (connections)
    {
      connections.add(connection);
    }
    context.addConnection(connection);
    getConnectionThreadPool().launch(connection);
    return connection;
  }

  void addNewConnection(RmiTransport transport, String userName, String password, RMIClientContext context)
    throws NamingException
  {
    getConnection(transport, userName, password, context);
  }

  void removeConnection(RMIClientConnection connection)
  {
    synchronized (connections)
    {
      connections.remove(connection);
    }
    if (connection.getContext() != null)
      connection.getContext().removeConnection(connection);
  }

  List getClientConnections()
  {
    synchronized (connections)
    {
      return new ArrayList(connections);
    }
  }

  /**
   * Disconnects each connection of the list (a copy is taken, as disconnecting removes them).
   */
  void disconnectRMIConnections(List list, String reason)
  {
    List copy;
    synchronized (list)
    {
      copy = new ArrayList(list);
    }
    for (Iterator iter = copy.iterator(); iter.hasNext(); )
      ((RMIConnection)iter.next()).disconnect(reason, false);
  }

  /**
   * Disconnects the client connections of the context.
   */
  public void closeContext(RMIContext context, String reason)
  {
    List current = getClientConnections();
    for (int i = 0; i < current.size(); i++)
    {
      RMIClientConnection connection = (RMIClientConnection)current.get(i);
      if (connection.getContext() == context)
        connection.disconnect(reason, false);
    }
  }

  void rebind(RMIContext context, String name, RMIBinding binding)
    throws RemoteException, NamingException
  {
    ((RMIServerContext)context).putBinding(name, binding);
  }

  void unbind(RMIContext context, String name, int modifier)
    throws IOException, NamingException
  {
    ((RMIServerContext)context).removeBinding(name);
  }

  void rename(RMIContext context, String oldName, String newName, RMIBinding binding, boolean remoteOnly)
    throws IOException, NamingException
  {
    ((RMIServerContext)context).removeBinding(oldName);
    ((RMIServerContext)context).putBinding(newName, binding);
  }

  public synchronized ThreadPool getThreadPool()
  {
    if (threadPool == null)
      threadPool = new ThreadPool("RMIClient");
    return threadPool;
  }

  synchronized ThreadPool getConnectionThreadPool()
  {
    if (connectionThreadPool == null)
      connectionThreadPool = new ThreadPool("RMIClientConnection");
    return connectionThreadPool;
  }

  /**
   * Disconnects the client connections and leaves the process's slot.
   */
  public void destroy(String reason)
  {
    disconnectRMIConnections(connections, reason);
    synchronized (RMIClient.class)
    {
      if (instance == this)
        instance = null;
    }
    super.destroy(reason);
  }
}
