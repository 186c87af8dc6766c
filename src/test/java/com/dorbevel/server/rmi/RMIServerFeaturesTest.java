/*
 * Exercises RMIServer features end to end. Each test starts a LoopbackServer in a JUnit temporary
 * folder from a short properties-style settings text. It reaches the server through the JNDI
 * contexts that server.connect returns and checks the results both on the client and directly on
 * server.rmi. The shared server field is set by each test and stopped by stopServer afterwards. A
 * test that replaces the server midway must therefore stop the first one itself, as
 * globalLookupAcrossApplications does. The admin/welcome1 account is used in every test without
 * being declared in the settings.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.client.orion.AdminCommandException;
import com.dorbevel.client.orion.Oc4jAdminConsole;
import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.cluster.ServerIdentification;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import oracle.oc4j.rmi.ClientRmiTransport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * RMIServer's further features, each reached by a JNDI client over loopback.
 */
public class RMIServerFeaturesTest
{
  /**
   * Each test gets a fresh directory that serves as the server's home, and JUnit deletes it after
   * the test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * This stays null when a test fails before it starts a server, which is why stopServer checks
   * for null.
   */
  LoopbackServer server;

  @After
  public void stopServer()
  {
    if (server != null)
      server.stop();
  }

  @Test
  public void namingOperationsAndRefusals() throws Exception
  {
    // bob gets naming.modify while carol has no permissions line. So bob may bind, but carol's
    // unbind of bob's name must be refused.
    server = new LoopbackServer(folder.getRoot(), "users=bob,carol\nuser.bob.password=b\n"
                                + "user.bob.permissions=naming.modify\nuser.carol.password=c\n");
    Context admin = server.connect("admin", "welcome1");
    admin.bind("app/x", "one");
    // A rebind of a bound name replaces the value instead of failing as a duplicate, so the
    // server-side read below sees two.
    admin.rebind("app/x", "two");
    // A second binding under app, so that list returns exactly two entries.
    admin.bind("app/y", new ArrayList());
    // lookupLocalObject reads the default context on the server side, with no client transport
    // involved.
    assertEquals("two", server.rmi.getDefaultContext().lookupLocalObject("app/x"));
    List names = new ArrayList();
    // The listed names carry the full path, app/x rather than x, as the contains check below
    // expects.
    NamingEnumeration list = admin.list("app");
    while (list.hasMore())
      names.add(((NameClassPair)list.next()).getName());
    assertEquals(2, names.size());
    assertTrue(names.contains("app/x") && names.contains("app/y"));
    admin.unbind("app/x");
    try
    {
      // After unbind the name must be gone; only NameNotFoundException is accepted, and any
      // returned value falls through to fail().
      admin.lookup("app/x");
      fail();
    }
    catch (NameNotFoundException e)
    {
    }
    server.connect("bob", "b").bind("bob/z", "mine");
    assertEquals("mine", server.rmi.getDefaultContext().lookupLocalObject("bob/z"));
    try
    {
      // carol holds no naming.modify permission, so her unbind of bob's binding is refused with a
      // message starting with Forbidden.
      server.connect("carol", "c").unbind("bob/z");
      fail();
    }
    catch (NoPermissionException e)
    {
      assertTrue(e.getMessage().startsWith("Forbidden"));
    }
    try
    {
      // The ServerAdministrator entry under java:comp is protected even from admin, so a rebind is
      // refused with a message starting with Not allowed.
      admin.rebind("java:comp/ServerAdministrator", "replaced");
      fail();
    }
    catch (NoPermissionException e)
    {
      assertTrue(e.getMessage().startsWith("Not allowed"));
    }
    // The refused unbind left bob's binding in place.
    assertEquals("mine", server.rmi.getDefaultContext().lookupLocalObject("bob/z"));

    // the ResourceFinder that the server start publishes is also reached through its internal
    // name's reference
    assertTrue(admin.lookup("oc4j:internal/ResourceFinder") instanceof ResourceFinder);
  }

  @Test
  public void secureOrmi() throws Exception
  {
    File keyStore = new File(folder.getRoot(), "keystore.p12");
    // The keytool of the running JDK creates a self-signed RSA key pair in a PKCS12 store. The
    // same file then serves as the client's trust store, so the client accepts the server's
    // certificate. A non-zero exit code stops the test before the server starts.
    Process keytool = new ProcessBuilder(new String[] {
      System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keyStore.getPath(),
      "-storetype", "PKCS12", "-storepass", "secret", "-alias", "ormi", "-keyalg", "RSA",
      "-dname", "CN=localhost", "-validity", "2" }).inheritIO().start();
    assertEquals(0, keytool.waitFor());
    // These are JVM-wide properties, so the finally block clears them and later tests in the same
    // JVM are not affected.
    System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    // a relative key store path is taken from the server's home
    server = new LoopbackServer(folder.getRoot(), "ormi.ssl.port=0\normi.ssl.keystore=keystore.p12\n"
                                + "ormi.ssl.keystore.password=secret\n");
    // The settings ask for SSL port 0, so the actual port is read from the running server and put
    // into an ormis URL.
    String url = "ormis://127.0.0.1:" + server.rmi.getSslPort();
    try
    {
      // The administrator arrives as a dynamic proxy, which shows that the lookup went through the
      // SSL connection.
      assertTrue(Proxy.isProxyClass(server.connect(url, "admin", "welcome1")
                                      .lookup("java:comp/ServerAdministrator").getClass()));
      // The admin console must also work over ormis; an AdminCommandException here fails the test.
      Oc4jAdminConsole.executeCommand(new String[] { url, "admin", "welcome1", "-updateConfig" });
    }
    finally
    {
      System.clearProperty("javax.net.ssl.trustStore");
      System.clearProperty("javax.net.ssl.trustStorePassword");
    }
  }

  @Test
  public void leastRecentlyUsedConnectionIsDropped() throws Exception
  {
    // With ormi.max-connections=1 only one connection may stay open, so opening the second one
    // drops the first, least recently used, connection.
    server = new LoopbackServer(folder.getRoot(), "ormi.max-connections=1\n");
    server.rmi.getDefaultContext().rebind("echo", new LoopbackServer.EchoImpl(), 0);
    // Each connect call opens its own connection, so first and second are served over different
    // connections.
    LoopbackServer.Echo first = (LoopbackServer.Echo)server.connect("admin", "welcome1").lookup("echo");
    LoopbackServer.Echo second = (LoopbackServer.Echo)server.connect("admin", "welcome1").lookup("echo");
    assertTrue(second.echo("b").startsWith("echo:b"));
    // After the call through second, the server counts a single server socket.
    assertEquals(1, server.rmi.getCurrentServerSockets());
    try
    {
      // The connection behind first was dropped, so its call fails with a RemoteException that
      // names the connection limit.
      first.echo("a");
      fail();
    }
    catch (RemoteException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("connection limit"));
    }
  }

  @Test
  public void peerNodesAndLookupUrls() throws Exception
  {
    // peer is the account that the second server below logs in with when it connects to node a.
    server = new LoopbackServer(folder.getRoot(), "users=peer\nuser.peer.password=p\n");
    int port = server.rmi.getPort();
    // Both servers get these settings: node a points at this server's own port and uses the peer
    // account.
    Properties settings = new Properties();
    settings.setProperty("ormi.address", "127.0.0.1");
    settings.setProperty("ormi.port", "0");
    settings.setProperty("ormi.nodes", "a");
    settings.setProperty("ormi.node.a.address", "127.0.0.1");
    settings.setProperty("ormi.node.a.port", String.valueOf(port));
    settings.setProperty("ormi.node.a.user", "peer");
    settings.setProperty("ormi.node.a.password", "p");
    // a node at the server's own location is not connected to; the location (here the port) of
    // the first settings is kept and is what the cluster lookup below names
    server.rmi.setConfig(new RMIServerConfig(settings));
    // Node a matches this server's own location, so no handler was opened.
    assertEquals(0, server.rmi.getNumHandlers());
    // The second server binds a fresh port for ormi.port=0, so node a is not its own location and
    // ready() connects to it as peer. That one connection appears as a client connection on this
    // side and as a handler on the first server.
    RMIServer other = new RMIServer(null);
    other.setConfig(new RMIServerConfig(settings));
    other.ready();
    try
    {
      assertEquals(1, other.getClientConnections().size());
      assertEquals(1, server.rmi.getNumHandlers());
    }
    finally
    {
      // Running destroy in finally releases the second server's listener and connection even when
      // an assertion fails.
      other.destroy("test done");
    }

    // no cluster group: the server names itself
    ServerIdentification[] servers = RMIClientConnection.readClusterAvailability(
      server.rmi, ClientRmiTransport.createDirectTransport(InetAddress.getByName("127.0.0.1"), port, false), null);
    // Only one entry comes back, and its port is the first server's.
    assertEquals(1, servers.length);
    assertEquals(port, servers[0].getPort());
    // A lookup: prefix in front of the server URL still yields a working context that reaches the
    // administrator proxy.
    Context context = server.connect("lookup:" + server.url(), "admin", "welcome1");
    assertTrue(Proxy.isProxyClass(context.lookup("java:comp/ServerAdministrator").getClass()));
  }

  /**
   * The timeout ends the test if the listener hangs after the failed update.
   */
  @Test(timeout = 30000)
  public void failedUpdateKeepsServing() throws Exception
  {
    server = new LoopbackServer(folder.getRoot(), "");
    // Opening and closing a socket on an ephemeral loopback port gives a port where nothing
    // listens, so connecting to node b is refused.
    ServerSocket down = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    down.close();
    // The append flag keeps the server's existing settings and adds node b after them.
    FileWriter out = new FileWriter(new File(folder.getRoot(), "config/server.properties"), true);
    out.write("ormi.nodes=b\normi.node.b.address=127.0.0.1\normi.node.b.port=" + down.getLocalPort() + "\n");
    out.close();
    try
    {
      // -updateConfig makes the server reread the file and try node b, and the console is expected
      // to report the refused connection as an AdminCommandException.
      Oc4jAdminConsole.executeCommand(new String[] { server.url(), "admin", "welcome1", "-updateConfig" });
      fail();
    }
    catch (AdminCommandException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
    }
    // the listener goes on accepting after the connection that follows the update
    for (int i = 0; i < 2; i++)
      assertTrue(server.connect("admin", "welcome1").lookup("java:comp/ServerAdministrator") != null);
  }

  @Test
  public void globalLookupAcrossApplications() throws Exception
  {
    // With ormi.global-lookup=true, a lookup in the default context finds a name bound in the
    // context of application other.
    server = new LoopbackServer(folder.newFolder(), "ormi.global-lookup=true\n");
    server.rmi.getServerContext("other", true).rebind("shared/Echo", new LoopbackServer.EchoImpl(), 0);
    Context client = server.connect("admin", "welcome1");
    LoopbackServer.Echo echo = (LoopbackServer.Echo)client.lookup("shared/Echo");
    assertTrue(echo.echo("g").startsWith("echo:g"));
    // the local:// context of "other" is made once: no further connection per lookup
    int connections = server.rmi.getClientConnections().size();
    for (int i = 0; i < 5; i++)
      client.lookup("shared/Echo");
    assertEquals(connections, server.rmi.getClientConnections().size());
    // The first server is stopped here, because the field is about to hold the second server and
    // stopServer will only stop that one.
    server.stop();

    // This second server runs in a new folder without global lookup, so the same binding in other
    // is not visible from the default context.
    server = new LoopbackServer(folder.newFolder(), "");
    server.rmi.getServerContext("other", true).rebind("shared/Echo", new LoopbackServer.EchoImpl(), 0);
    try
    {
      server.connect("admin", "welcome1").lookup("shared/Echo");
      fail();
    }
    catch (NameNotFoundException e)
    {
    }
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "oracle.j2ee.rmi.RMIInitialContextFactory");
    env.put(Context.PROVIDER_URL, "local://other");
    try
    {
      new InitialContext(env).lookup("shared/Echo");
      fail();
    }
    catch (NamingException e)
    {
      assertEquals("ORMI Local Client Context creation not allowed when Global Lookup is not enabled",
                   e.getMessage());
    }
  }
}
