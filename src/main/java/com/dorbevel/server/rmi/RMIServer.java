/*
 * Accepts RMI connections on a plain and an optional SSL server socket and serves per-application
 * JNDI contexts over them, either as the shared singleton from getInstance or as a loopback-only
 * instance from newLocalServer. setConfig records the location, connects to the configured peer
 * nodes, opens the sockets and launches one Listener per socket on the connection pool. Listeners
 * block in waitForInitializationComplete until ready() sets initialized, then loop accepting
 * sockets and hand each to connect, which refuses it when stopped or outside the access regions
 * and otherwise wraps it in an RMIServerConnection tracked in a size-bounded LRU map. Contexts are
 * found or created per domain in getServerContext, with the default context held apart from the
 * map, and rebind, unbind and rename forward flagged bindings to the cluster replication service.
 * destroy clears alive, disconnects handlers and closes both sockets, which ends the listener
 * loops.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtils;
import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.net.NetworkConnection;
import com.dorbevel.net.SocketNetworkConnection;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ExecutionContext;
import com.dorbevel.server.SubjectPropagationInterceptor;
import com.dorbevel.server.SubordinateXAResource;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationClientConnector;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;
import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.ssl.SSLConfig;
import com.dorbevel.util.ServerProperties;
import com.dorbevel.util.ThreadPool;
import com.oracle.bricks.SessionManagerFactory;
import com.oracle.bricks.j2ee.SessionManager;
import com.oracle.naming.LookupFactory;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;

import oracle.j2ee.rmi.RMIMessages;
import oracle.j2ee.util.TraceLogger;
import oracle.oc4j.rmi.ClientRmiTransport;
import oracle.oc4j.rmi.LocalClientRmiTransport;
import oracle.oc4j.rmi.OracleRemoteException;
import oracle.oc4j.security.OC4JSecurity;
import oracle.oc4j.transaction.TransactionInterceptor;
import oracle.oc4j.util.LRUMap;

public class RMIServer extends RMIClient
{
  /**
   * Listen backlog passed when creating both the plain and the SSL server socket.
   */
  static final int DEFAULT_SOCKET_BACKLOG = 30;
  public static final int IDLE_TIMEOUT = 0;
  /**
   * Incremented once per setConfig that gets past socket creation; listener threads put it in
   * their names, so a renamed thread shows which configuration it is serving.
   */
  private static int configCount_ = 0;
  private static Logger m_logger =
    TraceLogger.getLogger(RMIServer.class);

  public static final InetAddress LOCAL_ADDRESS = getLocalAddress();

  /**
   * Application server to which this RMIServer is bound. 
   */
  private final ApplicationServer m_appServer;
  
  /**
   * Gate for the listener threads: false makes them stop accepting and wait, true (set by ready)
   * lets them accept; reads and writes in the waiting code happen under this object's monitor.
   */
  private boolean initialized = false;
  private RMIServerConfig config;
  private ServerSocket socket;
  private SSLServerSocket sslSocket;
  private InetAddress address;
  /**
   * -1 means no location has been recorded yet, which makes setConfig call setLocation; a
   * configured port of 0 is replaced by the port the system picked.
   */
  private int port = -1;
  private int sslPort = -1;
  /**
   * Cleared only by destroy; every listener loop checks it, so once false no listener accepts
   * again.
   */
  private boolean alive = true;
  /**
   * Set by stop; afterwards connect closes each new connection instead of serving it, while the
   * sockets stay open.
   */
  private boolean m_stopped = false;
  /**
   * Active connection handlers; every access synchronizes on the list itself, apart from the size
   * read in getNumHandlers.
   */
  private List serverConnections = new ArrayList();
  /**
   * True only for instances made by newLocalServer; it forces binding to LOCAL_ADDRESS and allows
   * sockets at another location to be replaced.
   */
  private boolean local = false;
  private RMIServerThreadMediator m_threadMediator =
    new RMIServerApplicationThreadMediator();
  private JndiNamespaceReplicationService clusterManager;
  private boolean notLaunched_ = true;
  private UserManager userManager = null;
  private Listener nonSecureListener;
  private Listener secureListener;
  private Exception lastCaughtException;

  /**
   * Created lazily by getDefaultContext and not added to contexts by getServerContext, which
   * returns it for null, empty or default-application domains.
   */
  private RMIContext defaultContext;
  /**
   * Domain name to context; a ConcurrentHashMap so addContext can use putIfAbsent and
   * lookupAcrossContexts can iterate while other threads add entries.
   */
  private Map contexts = new ConcurrentHashMap();

  /**
   * Raw map kept so setConfig can set the maximum size; every other access goes through the
   * synchronized view below.
   */
  private final LRUMap m_rawConnectionsLRUMap = new LRUMap();
  private final Map m_connectionsLRUMap = Collections.synchronizedMap( m_rawConnectionsLRUMap );

  public RMIServer( ApplicationServer appServer )
  {
    // Default interceptors are installed in this order: transaction handling first, then subject
    // propagation.
    this( appServer, 
          new RMIInterceptor[] { new TransactionInterceptor(),
                                 new SubjectPropagationInterceptor() } );
  }

  protected RMIServer( ApplicationServer appServer, RMIInterceptor[] interceptors ) {
    super( interceptors );
    m_appServer = appServer;
  }

  public static RMIServer getInstance(ApplicationServer appServer)
  {
    // The security assertion runs before the lock, so a refused caller never touches the shared
    // instance.
    OC4JSecurity.assertIsSafe();
    // The singleton field is shared with RMIClient, so the lock is that class's monitor; an
    // existing plain client instance makes this fail instead of being replaced.
    synchronized (RMIClient.class)
    {
      if ((instance != null) && !(instance instanceof RMIServer))
      {
        throw new IllegalStateException(
          new StringBuffer()
            .append("Singleton instance ")
            .append(instance)
            .append(" is not an RMIServer")
            .toString());
      }

      if (instance == null)
      {
        instance = new RMIServer(appServer);
      }
      return (RMIServer)instance;
    }
  }

  public void publishRemoteServers(
    RMIContext context,
    ResourceFinder resourceFinder,
    ApplicationClientConnector appConnector)
    throws NamingException
  {
    // The resource finder is bound directly and also under an internal name as a lookup binding
    // that points back at the java:comp name, so both names reach the same object.
    context.rebind("java:comp/ResourceFinder", resourceFinder, 0);
    context.rebind(
      "oc4j:internal/ResourceFinder",
      LookupFactory.createBinding(
        ResourceFinder.class,
        "java:comp/ResourceFinder"),
      0);
    context.rebind("java:comp/ApplicationClientConnector", appConnector, 0);
  }

  public static RMIServer newLocalServer(ApplicationServer appServer)
  {
    OC4JSecurity.assertIsSafe();
    // The local server is not stored in the singleton field, so getInstance and this method can
    // return different objects.
    RMIServer localServer = new RMIServer(appServer);
    localServer.local = true;
    return localServer;
  }

  protected void publishRemoteServers(
    ApplicationServerAdministrator administrator, SubordinateXAResource xaResource)
    throws NamingException
  {
    // Both bindings use modifier 0, so the rebind override here does not replicate them to the
    // cluster unless the binding reports the cluster flag.
    getDefaultContext().rebind(
      "java:comp/ServerAdministrator",
      administrator,
      0);
    getDefaultContext().rebind(
      "oc4j:internal/serverXAResource",
      xaResource,
      0);
  }

  public void publishRemoteServers(
    ApplicationServer appServer,
    SubordinateXAResource xaResource)
  {
    try
    {
      publishRemoteServers(new DefaultApplicationServerAdministrator(appServer),
        xaResource);
    }
    catch (NamingException e)
    {
      // A naming failure is only logged, so the caller continues without the administrator and XA
      // resource being published.
      super.log("Severe error: unable to register remote servers", e);
    }
  }

  public int getMaxServerSockets()
  {
    return (getConfig()).getMaxServerSockets();
  }

  public int getCurrentServerSockets()
  {
    // Counts connections held in the LRU map, whose size setConfig bounds by getMaxServerSockets;
    // this can differ from getNumHandlers, which counts the handler list.
    return m_connectionsLRUMap.size();
  }

  public void setConfig(RMIServerConfig config)
    throws InstantiationException
  {

    try
    {
      super.setConfig(config);
      // Clearing this before the sockets change makes running listeners leave their accept loop
      // after the current accept() returns and wait again in waitForInitializationComplete until
      // ready() is called, also when connecting to a node fails below.
      initialized = false;

      this.config = config;

      // Applies the new socket limit before any connection from this configuration is added.
      m_rawConnectionsLRUMap.setMaxSize( getMaxServerSockets() );

      // Only the first configuration fixes address and ports; later ones keep the recorded
      // location so isAtLocation and advertised identifications stay stable.
      if (port == -1)
      {
        setLocation(
          config.getAddress(),
          config.getPort(),
          config.getSslPort());
      }

      List nodes = config.getNodes();

      // Every configured node that is not this server, compared by address and either port, gets a
      // direct transport connection using the node's credentials and a context for its URL.
      for (int i = 0; i < nodes.size(); i++)
      {
        RMIServerInfo node = (RMIServerInfo)nodes.get(i);

        if (!isAtLocation(node.address, node.port))
        {
          Hashtable env = new Hashtable();
          env.put(javax.naming.Context.PROVIDER_URL, node.getOrmiUrl());
          addNewConnection(
            ClientRmiTransport.createDirectTransport(node.address, node.port, node.secure),
            node.username,
            node.password,
            getContext(env));
        }
      }

      // Socket failures go to handleCreateServerSocketException, which either throws
      // InstantiationException out of this method or exits the process, so configCount_ and
      // launching are reached only after both sockets succeed or are skipped.
      createNonSecureSocket(config);
      createSecureSocket(config);
      configCount_++;

      // On the first call the listeners are launched while initialized is still false, so they
      // block until ready() is called; on later calls the sockets already exist and ready() here
      // lets the waiting listeners resume.
      if (notLaunched_)
      {
        m_logger.log(
          Level.FINER,
          "Launching RMIServer threads");

        launchNonSecureListener();
        launchSecureServerListener();
        notLaunched_ = false;
      }
      else
        ready();
    }
    catch (NamingException e)
    {
      // Listeners were parked by clearing initialized above, so they are released before the
      // failure is reported.
      ready();
      throw new InstantiationException(e.toString());
    }
  }

  public void stop(String reason)
  {
    // Unlike destroy, this leaves the sockets open and alive set; the flag makes connect close
    // every connection accepted from now on.
    m_stopped = true;
    disconnectRMIConnections(serverConnections, reason);
  }

  /**
   * Used by child connections to retrieve any AccessRegionSet that may
   * have been implemented for this RMIServer.
   * @return AccessRegionSet or null if not implemented for this
   * server.
   */
  AccessRegionSet getAccessRegionSet()
  {
    if( null == getConfig() ) return null;
    
    return getConfig().getAccessRegionSet();
  }

  public synchronized void unsetContext(String domain, boolean fromAdmin)
    throws NamingException
  {
    // Calls flagged as coming from administration leave both the map and the default context
    // untouched.
    if (!fromAdmin)
    {
      RMIContext ctx = (RMIContext)contexts.remove(domain);

      // The domain name is unbound from the default context only when the removed context is a
      // different object; if no context was registered, ctx is null and the unbind still happens.
      if (defaultContext != ctx)
      {
        defaultContext.unbind(domain);
      }
    }
  }

  public void closeContext(RMIContext context, String reason)
  {
    super.closeContext(context, reason);
    
    // The context is closed on each server connection while holding the list lock, so handlers
    // cannot be added or removed during the pass.
    synchronized( serverConnections ) {
      Iterator iter = serverConnections.iterator();
      while( iter.hasNext() ) {
        RMIServerConnection conn = (RMIServerConnection)iter.next();
        conn.closeContext( context, reason );
      }
    }


  }

  /**
   * Creates a local RmiClientContext.
   */
  RMIClientContext createLocalClientContext( final Map env )
    throws NamingException
  {
    if( RMIContext.isGlobalJNDILookupEnabled() ) {
      return new LocalRmiClientContext( this, getLocalClientDomain( env ), env );
    } else {
      throw new NamingException( "ORMI Local Client Context creation not allowed when Global Lookup is not enabled" );
    }


  }
  
  /**
   * Launches the non secure listener thread. It also passes this server
   * to the newly created thread.
   */
  private void launchNonSecureListener()
  {
    // if no socket port then no listeners
    if( null != getSocket() ) {
      
      // Port and socket are read through the server each time they are asked for, so a socket
      // replaced by a later setConfig is the one accepted on.
      nonSecureListener = new Listener( this, new ListenerConfig() {
          public int getPort() {
            return RMIServer.this.getPort();
          }

          public ServerSocket getServerSocket() {
            return RMIServer.this.getSocket();
          }

          public String getName() {
            return "ormi listener";
          }
        });
      getConnectionThreadPool().launch(nonSecureListener);
    }
  }

  
  /**
   * Launches the secure listener thread. It also passes this server
   * to the newly created thread.
   */
  private void launchSecureServerListener()
  {
    // if no socket port then no listeners
    if( null != getSslSocket() ) {
      
      secureListener = new Listener( this, new ListenerConfig() {
          public int getPort() {
            return RMIServer.this.getSslPort();
          }

          public ServerSocket getServerSocket() {
            return RMIServer.this.getSslSocket();
          }

          public String getName() {
            return "ormis listener";
          }
        });
      getConnectionThreadPool().launch(secureListener);
    }
  }

  

  /**
   * Negative configured port means no plain socket is opened and no plain listener is launched.
   */
  private void createNonSecureSocket( final RMIServerConfig config )
    throws InstantiationException
  {
    // if not port configured then no socket
    if( config.getPort() < 0 ) return;

    // An existing socket is closed and recreated only when it is not at the recorded location, the
    // server is local, and it is not already bound to the loopback address; in every other case
    // the existing socket is reused.
    if ((socket != null)
        && !isAtLocation(socket.getInetAddress(), socket.getLocalPort())
        && local
        && !LOCAL_ADDRESS.equals(socket.getInetAddress()))
    {
      closeSocket(socket);
      socket = null;
    }

    // Create the NON secure socket
    try
    {
      if (null == socket)
      {
        socket = createServerSocket(config);
        // Port 0 asks the system for a free port; the chosen one, for example 54321, is written
        // both to the field and back into the configuration so later readers see the real port.
        if( config.getPort() == 0 ) {
          config.setPort(port = socket.getLocalPort());
        }

      }
    }
    catch (IOException e)
    {
      handleCreateServerSocketException(e, config.getPort());
    }
  }

  
  /**
   * The SSL socket needs both a non-negative SSL port and an SSL configuration; missing either
   * leaves sslSocket null so no secure listener starts.
   */
  private void createSecureSocket( final RMIServerConfig config )
    throws InstantiationException
  {
    // if no ssl config then no ssl socket info present
    if( config.getSslPort() < 0 || null == config.getSslConfig() ) return;

    // Same replacement rule as the plain socket: only a local server whose SSL socket is elsewhere
    // and not on loopback gets a new one.
    if ((sslSocket != null)
        && !isAtLocation(
          sslSocket.getInetAddress(),
          sslSocket.getLocalPort())
        && local
        && !LOCAL_ADDRESS.equals(sslSocket.getInetAddress()))
    {
      closeSocket(sslSocket);
      sslSocket = null;
    }

    // Create the SSL secure socket
    try
    {
      if (null == sslSocket)
      {
        sslSocket = (SSLServerSocket)createSslServerSocket(config);
        // The actual bound port is always recorded, so a configured SSL port of 0 is replaced by
        // the system-chosen one just like the plain port.
        config.setSslPort(sslPort = sslSocket.getLocalPort());
      }
    }
    catch (IOException e)
    {
      handleCreateServerSocketException(e, config.getSslPort());
    }
  }

  

  private void closeSocket( ServerSocket sock ) {
    // if no socket then nothing to close
    if( null == sock ) return;

    
    try
    {
      m_logger.log( Level.FINE, "RMIServer.DEBUG: closing local RMIServer's socket " + sock );
      // Close failures are logged at a fine level and otherwise ignored, so teardown continues
      // with the other socket.
      sock.close();
    }
    catch (IOException e)
    {
      RMIMessages.finerThrowable(
        new StringBuffer()
          .append("Error closing socket: ")
          .append(e.getMessage())
          .toString(),
        e);
    }

  }
  
  /**
   * log error and exit
   */
  private void handleCreateServerSocketException( final Exception exception, final int port )
    throws InstantiationException
  {
    // Recorded so getLastCaughtException can report why the socket could not be created.
    lastCaughtException = exception;
    // shutdown if cannot create server socket
    String hostname = "localhost";
    try
    {
      // If the local host name cannot be resolved, the messages use "localhost" instead.
      hostname = InetAddress.getLocalHost().getHostName();
    }
    catch (java.net.UnknownHostException uhe)
    {
      // no reason to inspect error here use the default
    }
    RMIMessages.severeUnableToCreateSocket( hostname, port, exception );
    
    // Under getRunningInIAS the failure is thrown, for example "app1:23791, error: Address already
    // in use"; otherwise the process exits with status 7 and nothing after this call runs.
    if( ServerProperties.getRunningInIAS() ) {
      // if running in iAS do not exit. Throw an exception instead
      throw new InstantiationException( 
          new StringBuffer()
          .append(hostname)
          .append( ":" )
          .append(port)
          .append( ", error: " )
          .append( exception.getMessage() )
          .toString() );
    } else
      exit(7);
  }

  void exit( int errorCode )
  {
    // The security assertion guards the System.exit call below.
    OC4JSecurity.assertIsSafe();
    m_logger.log( Level.FINE, "RMIServer.DEBUG: exiting with code {0}", String.valueOf( errorCode ) );
    System.exit( errorCode );
  }

  private ServerSocket createServerSocket( final RMIServerConfig config )
    throws IOException
  {
    // Local servers bind to LOCAL_ADDRESS, others to the configured address.
    final InetAddress bindAddress = determineBindAddress();
    if (m_logger.isLoggable(Level.FINER))
    {
      m_logger.log(
        Level.FINER,
        new StringBuffer()
          .append("creating RMIServer ServerSocket for address: ")
          .append(bindAddress)
          .append(" port: ")
          .append(config.getPort())
          .toString());

    }
    // A null bind address makes ServerSocket listen on all local addresses.
    return new ServerSocket(config.getPort(), DEFAULT_SOCKET_BACKLOG, bindAddress);    
  }

  private ServerSocket createSslServerSocket( final RMIServerConfig config )
    throws IOException
  {
    //// start code that creates the SSL socket

    final SSLConfig sslConfig = config.getSslConfig();
    // Returns null when SSL is not configured; createSecureSocket already returns before calling
    // this in that case.
    if( null != sslConfig && config.getSslPort() >= 0 ) {
      final InetAddress bindAddress = determineBindAddress();
      if (m_logger.isLoggable(Level.FINER))
      {
        m_logger.log(
          Level.FINER,
          new StringBuffer()
            .append("creating RMIServer SSLServerSocket for address: ")
            .append(bindAddress)
            .append(" port: ")
            .append(config.getSslPort())
            .toString());

      }
      
      return createSslServerSocket( sslConfig, bindAddress, config.getSslPort(), DEFAULT_SOCKET_BACKLOG );
    } else
      return null;
  }

  ServerSocket createSslServerSocket( final SSLConfig sslConfig,
                                      final InetAddress bindAddress,
                                      final int port,
                                      final int backlog )
    throws IOException
  {
    // Delegates creation to the SSL configuration, passing the class loader chosen by
    // getClassLoader.
    return sslConfig.createServerSocket( this.getClassLoader() , bindAddress, config.getSslPort(), DEFAULT_SOCKET_BACKLOG);
  }


  private InetAddress determineBindAddress()
    throws IOException
  {
    // a local server always binds to the loopback address
    final InetAddress bindAddress;
    if (!local)
    {
      // The configured address may be null, which the socket constructors treat as the wildcard
      // address.
      bindAddress = config.getAddress();
    }
    else
    {
      bindAddress = LOCAL_ADDRESS;
    }

    return bindAddress;

  }  

  private ClassLoader getClassLoader()
  {
    // Prefers the default application's beans class loader and falls back to this class's loader
    // when there is no server or default application.
    if( null != m_appServer && null != m_appServer.getDefaultApplication() ) {
      return m_appServer.getDefaultApplication().getBeansClassLoader();
    } else
      return getClass().getClassLoader();
  }

  
  void writePeerServerIdentifications(OutputStream out, String applicationName)
    throws IOException
  {
    ServerIdentification[] peers = getKnownPeers(applicationName);
    // The count includes this server, which is written last: with 2 known peers the stream gets 3
    // followed by both peers and then this server; with no peer list it gets 1 and only this
    // server.
    IOUtils.writeCompressedInt(out, peers == null ? 1 : peers.length + 1);
    if (peers != null)
    {
      for (int i = 0; i < peers.length; i++)
      {
        peers[i].write(out);
      }
    }
    // Only this server's non-secure port is advertised: the location it listens at (the address it
    // is bound to if any), which later configurations keep.
    new ServerIdentification(
      (address != null && !address.isAnyLocalAddress() ? address : getLocalHostAddress()).getHostAddress(),
      getPort()).write(
      out);
    out.flush();
  }

  /**
   * Separate method so subclasses can supply a different host address for the advertised
   * identification.
   */
  protected static InetAddress getLocalHostAddress()
    throws UnknownHostException
  {
    return java.net.InetAddress.getLocalHost();
  }

  protected ServerIdentification[] getKnownPeers(String _applicationName)
  {
    // Null when the application has no group or the group has no session manager;
    // writePeerServerIdentifications then writes only this server.
    ServerIdentification[] peers = null;
    String groupName = m_appServer.getGroupName(_applicationName);
    if (groupName != null)
    {
      SessionManager sm = SessionManagerFactory.getManager(groupName);
      if (sm != null)
      {
        peers = sm.getNonSecurePeers();
      }
    }
    return peers;
  }

  void logError( final String calledFrom, final Exception e )
  {
    // A null exception keeps the previously recorded one, while the message is still logged.
    if( null != e ) {
      lastCaughtException = e;
    }
    
    if (m_logger.isLoggable(Level.FINER))
    {
      m_logger.log(
        Level.FINER,
        new StringBuffer()
          .append("RMIServer ")
          .append( calledFrom )
          .append(" exception: ")
          .append(e)
          .toString());

    }    
  }

  Exception getLastCaughtException() {
    return lastCaughtException;
  }
  
  public boolean isLiving()
  {
    return alive;
  }

  public boolean isInitialized()
  {
    return initialized;
  }

  public InetAddress getAddress()
  {
    return address;
  }

  /**
   * Waits until this server has been initialized. If the application server
   * is no longer alive, or the wait is interrupted, a
   * <strong>InitializationAborted</strong> Exception is thrown.
   */
  private synchronized void waitForInitializationComplete()
    throws InitializationAborted
  {
    try
    {
      // Waits on this object's monitor until ready() sets initialized or destroy clears alive; an
      // application server that is no longer alive aborts the wait.
      while (!isInitialized() && isLiving() )
      {
        // if the app server is not alive then abort
        if( m_appServer != null && !m_appServer.isAlive() ) {
          throw new InitializationAborted();
        }
        
        wait();
      }
    }
    catch (java.lang.InterruptedException e)
    {
      throw new InitializationAborted();
    }

    // ready() wakes only one waiter, so the woken listener passes the wakeup on, letting the plain
    // and SSL listeners both resume.
    notify();
  }

  /**
   * The reference to the jndi replication service.
   */
  public JndiNamespaceReplicationService getClusterManager()
  {
    return clusterManager;
  }

  /**
   * Set the jndi replication service instance.
   */
  public void setClusterManager(JndiNamespaceReplicationService manager)
  {
    clusterManager = manager;
  }

  void rebind(
    RMIContext context,
    String name,
    RMIBinding binding)
    throws RemoteException, NamingException
  {
    // The local binding happens first, so a cluster send failure still leaves the local binding in
    // place.
    super.rebind(context, name, binding);
    // if flagged, then attempt to replicate ...
    if( binding.isDistributeToCluster() ) {
      bindInCluster( context, name, binding );
    }
  }

  /**
   * Send a rebind over cluster
   */
  private void bindInCluster(
    RMIContext context,
    String name,
    RMIBinding binding)
    throws NamingException, OracleRemoteException
  {
    // Without a replication service the binding stays local only.
    if (clusterManager == null)
    {
      return;
    }
    try
    {
      clusterManager.sendContextValueUpdate(
        context.getName(),
        name,
        binding);
    }
    catch (IOException e)
    {
      // IO failures become a remote exception carrying the cause; naming failures from the send
      // pass through unchanged.
      throw new OracleRemoteException(
        new StringBuffer()
          .append("IO Error: Error sending to cluster: ")
          .append(e.getMessage())
          .toString(),
        e);
    }
  }

  void unbind(RMIContext context, String name, int modifier)
    throws  IOException,NamingException
  {
    super.unbind( context, name, modifier );
    // Replication is decided from the modifier bits, as the binding itself is gone after the local
    // unbind.
    if( RMIBinding.isDistributeToCluster( modifier) ) {
      unbindFromCluster(context,name);
    }
    
  }

  private void unbindFromCluster(RMIContext context, String name)
    throws NamingException, OracleRemoteException
  {
    if (clusterManager == null)
    {
      return;
    }
    try
    {
      clusterManager.sendUnbind(context.getName(), name);
    }
    catch (IOException e)
    {
      throw new OracleRemoteException(
        new StringBuffer()
          .append("IO Error: Error sending to cluster: ")
          .append(e.getMessage())
          .toString(),
        e);
    }
  }

  void rename(
    RMIContext rmiContext,
    String oldname,
    String newname,
    RMIBinding binding,
    boolean remoteOnly)
    throws IOException, NamingException
  {
    // The cluster rename is sent before the local rename and only for calls that are not already
    // remote-only, so a rename that arrived from the cluster is not sent back out.
    if (!remoteOnly && binding.isDistributeToCluster())
    {
      renameInCluster(rmiContext, oldname, newname);
    }
    super.rename(rmiContext, oldname, newname, binding, remoteOnly);
  }

  private void renameInCluster(
    RMIContext context,
    String oldName,
    String newName)
  {
    if (clusterManager == null)
    {
      return;
    }
    try
    {
      // Send failures are only logged at FINEST, so the local rename goes ahead regardless.
      clusterManager.sendRename(context.getName(), oldName, newName);
    }
    catch (IOException ioe)
    {
      m_logger.log(Level.FINEST, "Error in sending Rename msg", ioe);
    }
    catch (NamingException ne)
    {
      m_logger.log(Level.FINEST, "Error in sending Rename msg", ne);
    }
  }

  public synchronized RMIServerContext getServerContext(String domain, boolean isRmi)
  {
    try {
    RMIServerContext result = null;
    
    RMIServerContext defaultCtx = (RMIServerContext)getDefaultContext();
    // if default, then grab the default context ...
    if ( ( domain == null ) ||
         ( domain.equals(""))||
         ( getDefaultApplicationDomain().equalsIgnoreCase( domain ) ) ) {
      result = defaultCtx;
    }
    else
    {

      result = (RMIServerContext) contexts.get(domain);
    }
    if (result == null)
    {
      // Non-RMI callers get null for a domain the application server does not know, instead of a
      // new empty context; RMI callers always get a context.
      if (!isRmi)
      {
        if( isUndefinedDomain( domain ) ) 
          return null;
      }

      result = new RMIServerContext(this, domain);
      // New contexts are registered here and mirrored into the application server's local RMI
      // server through onContextCreated.
      contexts.put(domain, result);
      onContextCreated(domain, result);
    }
    return result;
    }
    catch (NullPointerException npe) {
      // A NullPointerException is logged with its stack trace and rethrown unchanged.
      m_logger.warning(
        new StringBuffer()
          .append("RMIServer.getServerContext.NullPointerException: ")
          .append(npe.getMessage())
          .toString());
      npe.printStackTrace();
      throw npe;
    }
  }

  void connect( NetworkConnection con )
    throws IOException, NamingException
  {
    final com.dorbevel.net.AccessRegionSet accessRegionSet = getAccessRegionSet();
    
    // if we are stopping then disconnect as this server has been stopped
    if( m_stopped ) {
      con.close();

    // if the control region is defined and this connection's stream is not allowed then
    // block this connection as not allowed.
    } else if( null != accessRegionSet && !accessRegionSet.allow( "ormi", con.getInetAddress() ) ) {
        // A refused address gets a single MESSAGE_BAD_IP int written through an object stream
        // before the connection is closed, so the client can tell why it was dropped.
        final ObjectOutputStream oos = new ObjectOutputStream(con.getOutputStream());
        oos.writeInt( RMIConnection.MESSAGE_BAD_IP );
        oos.close();
        con.close();

    // allow connection and create a new RMIServerConnection
    } else 
      createRMIServerConnection( con );
  }


  /**
   * Factory method for the RMI server side connection.
   */
  RMIServerConnection createRMIServerConnection( final com.dorbevel.net.NetworkConnection con )
    throws IOException
  {
    final RMIServerConnection connection =
      new RMIServerConnection( this, con );
    // The connection is started before it enters the LRU map; the map then holds it as both key
    // and value and is handed to the connection.
    connection.startConnection();
    m_connectionsLRUMap.put( connection, connection );
    connection.setLRUMapMembership( m_connectionsLRUMap );

    return connection;
  }

  /**
   * Adds an RMI connection to the active handler list.
   */
  public void addHandler(RMIServerConnection r)
  {
    synchronized( serverConnections ) {
      serverConnections.add(r);
    }
  }

  public synchronized void ready()
  {
    // Sets the flag and wakes one waiting listener, which in turn wakes the next in
    // waitForInitializationComplete.
    initialized = true;
    notify();
  }

  public void destroy(String reason)
  {
    if (m_logger.isLoggable(Level.FINE))
    {
      m_logger.log(
        Level.FINE,
        new StringBuffer()
          .append("RMIServer.DEBUG: in RMIServer.destroy(String reason) With reason: ")
          .append(reason)
          .append(" this: ")
          .append(this)
          .toString());

    }
    // alive is cleared under the monitor so waiting listeners see it, and the singleton field is
    // cleared only if it still refers to this server.
    synchronized (this)
    {
      alive = false;
      if( instance == this ) {
        instance = null;
      }
    }

    // Handlers are disconnected outside the monitor, then the sockets are closed under it; closing
    // a ServerSocket makes a blocked accept() throw, which ends the listener loops since alive is
    // false.
    disconnectRMIConnections(serverConnections, reason);

    synchronized (this)
    {
      closeSocket( socket );
      socket = null;
      
      closeSocket( sslSocket );
      sslSocket = null;
      
      super.destroy(reason);
    }
  }

  int getPort()
  {
    return port;
  }

  int getSslPort()
  {
    return sslPort;
  }

  /**
   * Sets the address, port and ssl port this server is located at.
   */
  void setLocation(InetAddress inetaddress, int port, int sslPort)
  {
    this.port = port;
    this.sslPort = sslPort;
    address = inetaddress;
  }

  boolean isAtLocation(InetAddress inetaddress, int socketPort)
  {
    // True only for the same address and a positive port equal to this server's plain or SSL port;
    // a port of 0 or -1 never matches.
    return
        inetaddress.equals(address)
        && isListeningToPort( socketPort );
  }

  boolean isListeningToPort( final int socketPort ) 
  {
    return 
      socketPort > 0
        && (socketPort == getPort() || socketPort == getSslPort());
  }

  
  boolean isMatchingApplication( final String contextName )
  {
    // Returns false when the current thread has no state, no context container or no application.
    final ThreadState threadState = ThreadState.getCurrentState();
    if (threadState == null || threadState.getContextContainer() == null)
    {
      return false;
    }
    try
    {
      if( threadState.getContextContainer().getApplication() == null ) {
        return false;
      }

      final String callingApplication = threadState.getContextContainer().getApplication().getName();

      // Null and empty names both mean the default application, so a caller with "" matches a
      // context named null.
      if( isDefaultApplicationName( callingApplication )  && isDefaultApplicationName( contextName )  )
        return true;

      // compare on strings
      if( ( null != callingApplication ) && (callingApplication.equals( contextName ) ) )
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch (NamingException e)
    {}
    return false;

  }

  public void setThreadMediator(RMIServerThreadMediator mediator)
  {
    m_threadMediator = mediator;
  }

  public RMIServerThreadMediator getThreadMediator()
  {
    return m_threadMediator;
  }

  private boolean isDefaultApplicationName( final String applicationName )
  {
    return ( applicationName == null || applicationName.length() == 0 );
  }

  
  protected void removeHandler(RMIServerConnection r)
  {
    synchronized( serverConnections ) {
      serverConnections.remove(r);
    }
  }

  public int getNumHandlers()
  {
    return serverConnections.size();
  }

  /**
   * Returns the user manager for this RMI server. For now, we
   * just use the default application's one.
   */
  UserManager getUserManager()
  {
    // Resolved once from the default application's configuration and cached for later calls.
    if (userManager == null)
    {
      userManager =
        getApplicationServer()
          .getDefaultApplication()
          .getConfig()
          .getUserManager();
    }
    return userManager;
  }

  ApplicationServer getApplicationServer()
  {
    return m_appServer;
  }

  public RMIContext getDefaultContext()
  {
    if( defaultContext == null) {
      defaultContext= new RMIServerContext(this, null);
    }
    return defaultContext;
  }

  boolean isClientInstance() {
    return false;
  }

  public RMIServerConfig getConfig()
  {
    return config;
  }

  protected String getVersion()
  {
    return ApplicationServer.VERSION;
  }

  public List getConnections()
  {
    synchronized( serverConnections ) {
      // Returns a copy taken under the list lock, so callers can iterate while handlers are added
      // or removed.
      return new ArrayList(serverConnections);
    }
  }

  public ServerSocket getSocket()
  {
    return socket;
  }

  public SSLServerSocket getSslSocket()
  {
    return sslSocket;
  }

  private static InetAddress getLocalAddress()
  {
    try
    {
      // Resolving a literal address does not need a lookup; the null fallback only covers the
      // declared exception.
      return InetAddress.getByName("127.0.0.1");
    }
    catch (java.net.UnknownHostException e)
    {
      return null;
    }
  }

  /**
   * Without an application server the pools come from the superclass; with one, general work, RMI
   * requests and connections each use the server's own pool.
   */
  public ThreadPool getThreadPool()
  {
    if( m_appServer == null )
      return super.getThreadPool();
    else
      return m_appServer.getThreadPool();
  }
  
  /**
   * Returns the pool that should be used for rmi requests. 
   */
  ThreadPool getRequestThreadPool() 
  {
    if( m_appServer == null )
      return super.getThreadPool();
    else
      return m_appServer.getRMIRequestThreadPool();
  }

  /**
   * Returns the pool that should be used for connections. 
   */
  ThreadPool getConnectionThreadPool() 
  {
    if( m_appServer == null )
      return super.getConnectionThreadPool();
    else
      return m_appServer.getConnectionThreadPool();
  }
  
  User getUserByName( final String applicationName, final String username )
    throws IOException
  {
    final User user;
    
    // trap anonymous user and return it
    if (username.equals(""))
    {
      user = m_appServer.getAnonymousUser();
      if( user == null ) throw new IOException( "No anonymous user" );
      
    // else lookup the configured user in the named application
    } else {
      try
      {
        final Application app = m_appServer.getApplication(applicationName);
        // An unknown application, an unknown user or a failure loading the application are all
        // reported as IOException so callers deal with a single exception type.
        if( app == null ) throw new IOException( "No such application: " + applicationName );
        
        user = app.getUserManager().getUser( username );
        if( user == null ) throw new IOException( "No such user: " + username );

      } catch (InstantiationException ie) {
        throw new IOException( "Error instantiating application " + applicationName + ": " + ie.getMessage() );
      }
    }
    
    return user;
  }

  
  ExecutionContext getExecutionContext( final RMIContext context )
    throws InstantiationException
  {
    // The default context is recognized by identity and maps to the default application; any other
    // context maps to the application named by its domain.
    return (context == defaultContext)
      ? m_appServer.getDefaultApplication()
      : m_appServer.getApplication(context.domain);
  }
  
  boolean isLocalhostAdmin() {
    return m_appServer.getConfig().isLocalhostIsAdmin();
  }

  boolean isAnonymousUser( final User user )
  {
    // A null user counts as anonymous; otherwise only the identical anonymous user object does.
    return ( ( user == null ) || ( m_appServer != null && user == m_appServer.getAnonymousUser() ) );
  }

  /**
   * Return true if the domain is not found and the server is running (we have an application server).
   * If this method returns true we can quickly report that the requested domain does not exist.
   */
  protected boolean isUndefinedDomain( String domain ) {

    // if no ApplicationServer then cannot easily determine if undefined so return false
    if( m_appServer == null ) return false;

    // if Ok to create a new domain then return false;
    try {
      // A failure while checking the application is treated as an undefined domain.
      return ( ! m_appServer.applicationExists(domain) );
    } catch (InstantiationException e) {
      // say this is a bogus domain
      return true;
    }
    
    
  }
  
  protected String getDefaultApplicationDomain() {
    try {
    // An empty string is returned without an application server or when its configuration fails,
    // and getServerContext already treats an empty domain as the default.
    return ( m_appServer == null
             ? ""
             : m_appServer.getConfig().getDefaultApplicationConfig().getName() );
    }
    catch( InstantiationException e) {
      return "";
    }
  }
  
  private void onContextCreated( String domain, RMIContext context ) {
        if (m_appServer != null) {
            RMIServer localServer =
                    m_appServer.getLocalRmiServer();
            // The context is copied into the local RMI server unless this server is that local
            // server or none exists.
            if( ( localServer != this ) && localServer != null ) {
                localServer.addContext(domain, context);
            }
        }

    }

  private void addContext(String domain, RMIContext context) {
      // putIfAbsent keeps a context the local server already registered for that domain.
      contexts.putIfAbsent(domain, context);

  }

  RMIBinding newBinding( Object obj, int modifier )
  {
    return new RMIBinding(obj, modifier);
  }
  
  Object lookupAcrossContexts( RMIContext rmiContext, String name )
  {
      Object result = null;
      RMIContext ctx;
      // Iteration order of the concurrent map is unspecified, so when several contexts hold the
      // name, which one answers is not fixed.
      Iterator iter = contexts.values().iterator();
      while( iter.hasNext() ) {
          ctx = (RMIContext)iter.next();
          if( ! ctx.equals( rmiContext ) ) {
              try {
                  Object object = ctx.lookupLocalObject(name);
                  if( object != null ) {
                    if( !isLocalObject( object ) ) {
                      result=attemptLocalLookup(ctx.getName(), name);
                      if( null != result ) {
                        break;
                      }
                    } else {
                      result = object;
                      break;
                    }
                  }
              } catch( NamingException e) {
                  // A failing context is skipped and the search continues with the remaining
                  // contexts.
                  result = null;
              }
          }
      }
      return result;
  }

  private static boolean isLocalObject(final Object object)
  {
    // Objects that are neither Serializable nor Remote cannot be sent to another process, so they
    // are treated as local-only.
    return !(object instanceof Serializable) && !(object instanceof Remote);
  }

  private Object attemptLocalLookup( final String domain, final String name )
  {
    final Hashtable env = new Hashtable();
        env.put(
          javax.naming.Context.INITIAL_CONTEXT_FACTORY,
          oracle.j2ee.rmi.RMIInitialContextFactory.class.getName() );    
        env.put( javax.naming.Context.PROVIDER_URL,
            new StringBuffer()
                    .append( "local://" )
                    .append( domain )
                    .toString());
  
    
    try {
      return new InitialContext( env ).lookup( name ) ;
    }
    catch( NamingException e) {
      // Lookup failures give null so lookupAcrossContexts can continue with other contexts.
      return null;
    }
  }

  private static String getLocalClientDomain( final Map env )
  {
    final String jndiUrl = (String) env.get( javax.naming.Context.PROVIDER_URL );
    final String protocol = "local://";
    int col = jndiUrl.indexOf( protocol );
    if( col > -1 ) {
      return jndiUrl.substring( protocol.length() );
    } else
      return null;
  }
  
  /**
   * This class is a thin wrapper around RMIClientContext
   * to avoid establishing a connection to other servers in the
   * cluster on reaching here from a local client.
   */
  private static class LocalRmiClientContext extends RMIClientContext 
  {
    private final RMIServer m_rmiServer;
    
    public LocalRmiClientContext(
                          final RMIServer rmiServer,
                          final String domain, 
                          final Map props )
    {
      super(rmiServer, domain, props );
      m_rmiServer = rmiServer;
    }

    void establishLookupConnections(
      final RMILocation location,
      final RMIClient rmiClient,
      final String userName,
      final String userPassword )
      throws IOException
    {
    }

    void establishRemoteConnections()
      throws NamingException
    {

      // private local connection as the admin user
      try {
        // A message handler for this context's domain is built with a protocol over the server's
        // interceptors and the server's general thread pool.
        final ServerRmiMessageHandler msgHandler = ServerRmiMessageHandler.createMessageHandler(m_rmiServer, domain, new RMIProtocol(m_rmiServer.getInterceptorManager()), m_rmiServer.getThreadPool(), true );
        // The transport runs as the user manager's admin user, so no user name or password is
        // passed to getConnection.
        final LocalClientRmiTransport rmiTransport = new LocalClientRmiTransport( m_rmiServer,  msgHandler, m_rmiServer.getUserManager().getAdminUser() );
        m_rmiServer.getConnection( rmiTransport, null, null, this );
      } catch (RMILoginFailedException e) {
        // should never occur as we should be logged in as admin. An exception is logged but not
        // re-thrown.
        m_logger.fine( "RMIServer.LocalRmiClientContext - Error in setting up local context connection" );
        m_logger.log( Level.FINER, "", e );
      }
    }
    
  }

  protected static final class Listener
    implements Runnable
  {
    private RMIServer m_rmiServer;
    private ListenerConfig m_listenerConfig;

    public Listener( final RMIServer rmiServer, final ListenerConfig listenerConfig)
    {
      m_rmiServer = rmiServer;
      m_listenerConfig = listenerConfig;
    }


    public void run()
    {
      if (m_logger.isLoggable(Level.FINEST))
      {
        m_logger.log(
          Level.FINER,
          new StringBuffer()
            .append("launching thread: ")
            .append(m_listenerConfig.getName())
            .toString());

      }

      try
      {
        // The outer loop lets the listener resume after setConfig clears initialized: it renames
        // the thread with the current configCount_, waits for ready(), then accepts until
        // initialized or alive is cleared.
        while( m_rmiServer.isLiving() ) {
          renameThread();
          m_rmiServer.waitForInitializationComplete();
          
          while ( m_rmiServer.isLiving() && m_rmiServer.isInitialized()) {
            acceptNewConnection();
          }
        }
      }
      catch (InitializationAborted e)
      {
        // do nothing
      }

      if (m_logger.isLoggable(Level.FINEST))
      {
        m_logger.log(
          Level.FINER,
          new StringBuffer()
            .append("stopping thread: ")
            .append(m_listenerConfig.getName())
            .toString());

      }
    }

    private void acceptNewConnection()
    {
      try {
        // accept() blocks on the socket read at this moment through the listener configuration, so
        // a socket replaced by setConfig is picked up on the next accept.
        final Socket conn = m_listenerConfig.getServerSocket().accept();
        try {
          conn.setTcpNoDelay(true);
        
          // Nagle's algorithm is disabled before the connection is handed over, so small request
          // and reply messages are sent without delay.
          m_rmiServer.connect( new SocketNetworkConnection( conn ) );
        } catch ( Exception e ) {
          // No connection took the socket, so it is closed here.
          conn.close();
          throw e;
        }
      } catch (SSLException e) {
        // SSLException is caught before IOException because it is a subclass; a missing
        // certificate is treated as fatal and handled like a socket creation failure, and any
        // exception thrown from that is swallowed, while other SSL errors are logged and accepting
        // continues.
        if (isUnrecoverableSSLException(e)) {
            try {
                m_rmiServer.handleCreateServerSocketException(e, m_listenerConfig.getPort());
            } catch (Exception ex) {
            }
        } else {
            m_rmiServer.logError("acceptNewConnection()", e);
        }
      } catch ( IOException e ) {
        m_rmiServer.logError( "acceptNewConnection()", e );
      } catch ( NamingException e) {
        m_rmiServer.logError( "acceptNewConnection()", e );        
      }
    }

    static boolean isUnrecoverableSSLException( final SSLException e )
    {
      // Only messages starting with "No available certificate" count as unrecoverable; a null
      // message is recoverable.
      final String msg = e.getMessage();

      if( null != msg && msg.startsWith( "No available certificate" ) ) {
        return true;
      }

      return false;
    }


    private void renameThread() {
      final String name = new StringBuffer()
        .append("RMIServer [")
        .append( getLocationString() )
        .append("] count:")
        .append(configCount_)
        .toString();

      Thread.currentThread().setName(name);

      if (m_logger.isLoggable(Level.FINER))
      {
        m_logger.log(
          Level.FINER,
          new StringBuffer()
            .append("RMIServer thread renamed: ")
            .append(name)
            .toString());

      }
        
    }
    
    
    String getLocationString()
    {
      return new StringBuffer()
        .append(m_rmiServer.getAddress())
        .append( ":" )
        .append( m_listenerConfig.getPort() )
        .toString();
    }
    
  } // end - class Listener

  //
  // wrapper class for secure and non-secure listener configurations
  //
  /**
   * Wrapper class for secure and non-secure listener configurations
   */
  protected static abstract class ListenerConfig
  {
    /**
     * get the port. If the port is less than 0 then this will not
     * make this server listen.
     */
    abstract int getPort();
    /**
     * Read on each accept, so it must return the socket currently owned by the server.
     */
    abstract ServerSocket getServerSocket();
    abstract String getName();
  } // end - class ListenerConfig

  /**
   * Thrown when the wait for initialization is interrupted or the application server stops;
   * Listener.run catches it and ends the thread.
   */
  static class InitializationAborted
    extends Exception
  {
  }

}
