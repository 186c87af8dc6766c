/*
 * Runs ORMI calls between a client and a server that each test starts through startServer.
 * startServer places a LoopbackServer in a new temporary folder and keeps its RMIServer in rmi for
 * server-side checks, and stopServer stops it after each test. lookupCallAndDisconnect covers
 * remote calls, by-value objects, missing names and a server stop. The other test writes a raw
 * byte to the server's output stream to see how the connection ends.
 */
package com.dorbevel.server.rmi;


import java.io.IOException;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.naming.Context;
import javax.naming.NameNotFoundException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * ORMI between a client and a server started in the test over loopback.
 */
public class RMIServerTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  LoopbackServer server;
  RMIServer rmi;

  /**
   * folder.newFolder gives each call its own home directory inside the rule's folder.
   */
  void startServer(String settings) throws Exception
  {
    server = new LoopbackServer(folder.newFolder(), settings);
    rmi = server.rmi;
  }

  @After
  public void stopServer()
  {
    if (server != null)
      server.stop();
  }

  @Test
  public void lookupCallAndDisconnect() throws Exception
  {
    startServer("");
    LoopbackServer.EchoImpl echo = new LoopbackServer.EchoImpl();
    rmi.getDefaultContext().rebind("test/Echo", echo, 0);
    ArrayList value = new ArrayList();
    value.add("a");
    // A plain ArrayList is bound too; it must come back as an equal but separate copy rather than
    // as a proxy.
    rmi.getDefaultContext().rebind("test/Value", value, 0);
    Context context = server.connect("admin", "welcome1");

    LoopbackServer.Echo remote = (LoopbackServer.Echo)context.lookup("test/Echo");
    // Remote objects arrive as dynamic proxies, and the echo text names RMICallHandler, so the
    // call was answered on the server side.
    assertTrue(Proxy.isProxyClass(remote.getClass()));
    assertTrue(remote.echo("x").startsWith("echo:x on RMICallHandler"));
    // An object returned by a remote call is a proxy as well. Passed back to isChild it is
    // recognised as the same child, while the parent proxy is not.
    LoopbackServer.Echo child = remote.child();
    assertTrue(Proxy.isProxyClass(child.getClass()));
    assertTrue(remote.isChild(child));
    assertFalse(remote.isChild(remote));
    try
    {
      // An IOException thrown on the server reaches the client with its message intact.
      remote.fail("broken");
      fail();
    }
    catch (IOException e)
    {
      assertEquals("broken", e.getMessage());
    }
    Object copy = context.lookup("test/Value");
    assertEquals(value, copy);
    assertNotSame(value, copy);
    try
    {
      context.lookup("test/Missing");
      fail();
    }
    catch (NameNotFoundException e)
    {
      assertTrue(e.getMessage().contains("test/Missing"));
    }
    // the server's administrator is there for the console
    assertTrue(context.lookup("java:comp/ServerAdministrator") instanceof
               com.dorbevel.server.administration.ApplicationServerAdministrator);

    // One handler serves the single client connection opened above.
    assertEquals(1, rmi.getNumHandlers());
    RMIClientConnection connection = (RMIClientConnection)rmi.getClientConnections().get(0);
    rmi.stop("going away");
    // Polls every 20 ms, at most 100 times (about 2 s), until the transport reports that it is
    // disconnected, before the old proxy is used.
    for (int i = 0; i < 100 && connection.getTransport().isConnected(); i++)
      Thread.sleep(20);
    try
    {
      // The reason passed to stop reaches the client inside the RemoteException message.
      remote.echo("y");
      fail();
    }
    catch (RemoteException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("going away"));
    }
    assertEquals(0, rmi.getNumHandlers());
  }

  /**
   * A command code the connection does not know ends it; the peer gets the reason as the
   * disconnect message (22, compressed int and UTF).
   */
  @Test
  public void unknownCommandEndsConnectionWithDisconnectMessage() throws Exception
  {
    startServer("");
    Context context = server.connect("admin", "welcome1");
    context.lookup("java:comp/ServerAdministrator");
    RMIClientConnection connection = (RMIClientConnection)rmi.getClientConnections().get(0);
    RMIOutputStream out = connection.getTransport().getObjectOutputStream();
    // The byte 99 is written and flushed as one unit while holding the stream's monitor; as an
    // unknown command it makes the server end the connection.
    synchronized (out)
    {
      out.write(99);
      out.flush();
    }
    // Same bounded poll as above: up to 100 waits of 20 ms for the disconnect.
    for (int i = 0; i < 100 && connection.getTransport().isConnected(); i++)
      Thread.sleep(20);
    assertFalse(connection.getTransport().isConnected());
    // The disconnect message carries the reason together with the unknown code.
    assertEquals("Unknown command: 99", connection.getTransport().getDisconnectMessage());
  }
}
