/*
 * Checks that a JAAS Subject set with Subject.doAs on the calling side reaches the server's
 * request thread on a loopback ORMI call, and that the server drops it unless every condition
 * holds: propagation is on at both ends, the connected user holds a matching subject.propagation
 * permission, and the sender address is allowed. startServer starts a loopback server with three
 * users whose permissions differ, and binds PrincipalsImpl, which reports the subject its request
 * thread sees. propagation() and cleanUp share one piece of state: the system property plus the
 * cached configuration and handler singleton, which are reset together so the next call reads the
 * new mode. Two further tests cover the interceptor context's permission caching and a truncated
 * serialized request context.
 */
package com.dorbevel.server;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.rmi.LoopbackServer;
import com.dorbevel.server.rmi.RMIPermission;
import com.dorbevel.server.rmi.RMIInterceptorContextImpl;
import com.dorbevel.server.rmi.RMIServerConfig;
import com.dorbevel.server.rmi.RMIServerInterceptorContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Permission;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.security.auth.Subject;

import oracle.oc4j.common.CommonThreadState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Subject propagation on ORMI calls made inside Subject.doAs, and the server's trust checks.
 */
public class SubjectPropagationTest
{
  /**
   * Gives each test's loopback server a fresh root directory.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Set only by startServer; cleanUp stops it only when a test started one.
   */
  LoopbackServer server;

  /**
   * The remote interface bound as "test/Principals" and looked up through lookup().
   */
  public interface Principals extends Remote
  {
    List names() throws RemoteException;
  }

  /**
   * Answers the principal names of the subject its call runs with.
   */
  public static class PrincipalsImpl implements Principals
  {
    public List names()
    {
      List names = new ArrayList();
      // The subject comes from the propagation handler singleton, so it is whatever the
      // interceptor installed for this call; with none, the list stays empty.
      Subject subject = SubjectPropagationHandler.getInstance().getCurrentSubject();
      if (subject != null)
      {
        for (Iterator iter = subject.getPrincipals().iterator(); iter.hasNext(); )
          names.add(((Principal)iter.next()).getName());
      }
      // Sorting makes the answer independent of the principal set's order: a subject holding bob
      // and alice gives [alice, bob].
      Collections.sort(names);
      return names;
    }
  }

  /**
   * Serializable so the principal can be written with its subject into the object stream of a
   * RequestContext, as truncatedSubjectFailsToRead does.
   */
  static class NamePrincipal implements Principal, Serializable
  {
    private final String name;

    NamePrincipal(String name)
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }
  }

  /**
   * Propagation on for the server's request threads or for the calling side only, as if they
   * were two processes.
   */
  static class SidedConfiguration extends SubjectPropagationConfiguration
  {
    final boolean client;
    final boolean server;

    SidedConfiguration(boolean client, boolean server)
    {
      this.client = client;
      this.server = server;
    }

    public boolean isSubjectPropagationEnabled()
    {
      // Threads named "RMICallHandler..." count as the server; every other thread counts as the
      // caller. This lets one JVM act as two processes whose settings differ.
      return Thread.currentThread().getName().startsWith("RMICallHandler") ? server : client;
    }
  }

  /**
   * Undoes everything propagation() and the tests change, so each test starts with the property
   * unset and no cached configuration or handler.
   */
  @After
  public void cleanUp()
  {
    System.clearProperty("dorbevel.subject.propagation");
    System.clearProperty("dorbevel.ejb.useJAAS");
    SubjectPropagationConfiguration.reset();
    SubjectPropagationHandler.s_singleton = null;
    if (server != null)
      server.stop();
  }

  /**
   * A null mode removes the property. The configuration and handler singleton are reset
   * afterwards, so neither keeps a mode read before the change.
   */
  static void propagation(String mode)
  {
    if (mode == null)
      System.clearProperty("dorbevel.subject.propagation");
    else
      System.setProperty("dorbevel.subject.propagation", mode);
    SubjectPropagationConfiguration.reset();
    SubjectPropagationHandler.s_singleton = null;
  }

  /**
   * The user named here is the one whose subject.propagation permission the server checks.
   */
  Principals lookup(String user, String password) throws Exception
  {
    return (Principals)server.connect(user, password).lookup("test/Principals");
  }

  /**
   * Runs the remote call inside Subject.doAs with a subject made of one NamePrincipal per name. It
   * returns the names the server saw, which is empty when nothing was propagated.
   */
  static List callAs(final Principals remote, String[] principals) throws Exception
  {
    Subject subject = new Subject();
    for (int i = 0; i < principals.length; i++)
      subject.getPrincipals().add(new NamePrincipal(principals[i]));
    return (List)Subject.doAs(subject, new PrivilegedExceptionAction()
      {
        public Object run() throws Exception
        {
          return remote.names();
        }
      });
  }

  static List names(String[] names)
  {
    List list = new ArrayList();
    for (int i = 0; i < names.length; i++)
      list.add(names[i]);
    return list;
  }

  /**
   * caller may propagate any principal ("*"), plain has no permission at all, and picky may
   * propagate only alice.
   */
  void startServer() throws Exception
  {
    server = new LoopbackServer(folder.getRoot(),
                                "users=caller,plain,picky\n"
                                + "user.caller.password=c\nuser.caller.permissions=subject.propagation *\n"
                                + "user.plain.password=p\n"
                                + "user.picky.password=k\nuser.picky.permissions=subject.propagation alice\n");
    server.rmi.getDefaultContext().rebind("test/Principals", new PrincipalsImpl(), 0);
  }

  @Test
  public void subjectIsPropagated() throws Exception
  {
    startServer();
    // Propagation is switched on after the server starts; the reset in propagation() makes both
    // sides pick it up.
    propagation("true");
    Principals remote = lookup("caller", "c");
    // Sent as bob and alice, answered sorted as alice and bob.
    assertEquals(names(new String[] { "alice", "bob" }), callAs(remote, new String[] { "bob", "alice" }));
    // the request thread keeps nothing from the previous call
    assertEquals(new ArrayList(), remote.names());
  }

  @Test
  public void refusals() throws Exception
  {
    startServer();
    String[] both = new String[] { "alice", "bob" };
    Principals caller = lookup("caller", "c");
    // With the property unset, neither side propagates.
    propagation(null);
    assertEquals(new ArrayList(), callAs(caller, both));
    // Caller side on and server side off: the server still sees no subject.
    SubjectPropagationHandler.s_singleton = new SubjectPropagationHandler(new SidedConfiguration(true, false));
    assertEquals(new ArrayList(), callAs(caller, both));
    // Server side on and caller side off: nothing is sent, so nothing arrives.
    SubjectPropagationHandler.s_singleton = new SubjectPropagationHandler(new SidedConfiguration(false, true));
    assertEquals(new ArrayList(), callAs(caller, both));

    propagation("merge");
    // In merge mode, plain lacks the permission, so both names are dropped. picky's permission
    // names only alice, so of alice and bob only alice reaches the server.
    assertEquals(new ArrayList(), callAs(lookup("plain", "p"), both));
    assertEquals(names(new String[] { "alice" }), callAs(lookup("picky", "k"), both));

    Properties settings = new Properties();
    settings.setProperty("ormi.address", "127.0.0.1");
    settings.setProperty("ormi.port", String.valueOf(server.getPort()));
    settings.setProperty("subject-propagation.allow", "10.1.2.3");
    // The new config allows propagation only from 10.1.2.3. The loopback caller is outside that
    // list, so even caller's "*" permission earns nothing.
    server.rmi.setConfig(new RMIServerConfig(settings));
    assertEquals(new ArrayList(), callAs(caller, both));

    // in a client process without the propagation setting, useJAAS turns it on
    propagation(null);
    System.setProperty("dorbevel.ejb.useJAAS", "true");
    CommonThreadState.setRemoteFatClient(true);
    try
    {
      assertTrue(SubjectPropagationConfiguration.getConfiguration().isSubjectPropagationEnabled());
    }
    finally
    {
      // Reset in finally so that later tests do not run as a fat client.
      CommonThreadState.setRemoteFatClient(false);
    }
  }

  /**
   * Only the subject-propagation operation's answer is kept; checks with actions are made each
   * time.
   */
  @Test
  public void interceptorContextCachesOnlyTheOperation() throws Exception
  {
    // A one-element array so the anonymous User can count its hasPermission calls.
    final int[] checks = new int[1];
    User user = new User()
      {
        public String getName()
        {
          return "counted";
        }

        public boolean authenticate(String password)
        {
          return false;
        }

        public boolean hasPermission(Permission permission)
        {
          checks[0]++;
          // Grants subject.propagation for alice only; any other permission is refused through
          // implies.
          return new RMIPermission("subject.propagation", "alice").implies(permission);
        }
      };
    AddressContainer sender = new AddressContainer()
      {
        public InetAddress getInetAddress()
        {
          return InetAddress.getLoopbackAddress();
        }
      };
    RMIServerInterceptorContext context = new RMIServerInterceptorContext(sender, new AccessRegionSet(), user);
    // An operation other than subject-propagation is refused without consulting the user, so the
    // count stays 0.
    assertFalse(context.isTrustedSender("other"));
    assertEquals(0, checks[0]);
    assertTrue(context.isTrustedSender("subject-propagation"));
    assertTrue(context.isTrustedSender("subject-propagation"));
    // Two asks for the bare operation cost one permission check: the first answer is cached.
    assertEquals(1, checks[0]);
    assertTrue(context.isTrustedSender("subject-propagation", "alice"));
    assertFalse(context.isTrustedSender("subject-propagation", "*"));
    // Each ask with an action is checked afresh: alice passes, "*" fails, and the count goes from
    // 1 to 3.
    assertEquals(3, checks[0]);
    // a sender's address alone earns no trust
    assertFalse(new RMIInterceptorContextImpl(sender).isTrustedSender("subject-propagation"));
  }

  /**
   * A subject whose stream breaks off after a principal fails to read instead of waiting for the
   * next one.
   */
  @Test(timeout = 10000)
  public void truncatedSubjectFailsToRead() throws Exception
  {
    Subject subject = new Subject();
    subject.getPrincipals().add(new NamePrincipal("alice"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(new SubjectPropagationInterceptor.RequestContext(subject));
    out.close();
    // Cutting the last two bytes ends the stream inside the serialized object. readObject must end
    // with an IOException (EOFException is one); the 10-second timeout fails the test if it blocks
    // instead.
    byte[] truncated = Arrays.copyOf(bytes.toByteArray(), bytes.size() - 2);
    try
    {
      new ObjectInputStream(new ByteArrayInputStream(truncated)).readObject();
      fail();
    }
    catch (IOException e)
    {
    }
  }
}
