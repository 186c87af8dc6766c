/*
 * Checks how JNDI References from BeanBinding resolve through NamingManager. A bean binding calls
 * create() on the home found at its location each time it is resolved. A home binding returns that
 * home itself. An EJBReference marked as a remote-server reference finds the location through the
 * initial context named in its jndi properties file, and a reference without a location fails.
 * context() makes a map-backed Context proxy for both the local side and the "remote server"; the
 * remote side's map is the static REMOTE_BINDINGS.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ejb.deployment.EJBReference;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

import org.junit.Test;

import static org.junit.Assert.*;

public class BeanBindingTest
{
  /** The caller's EJB home: each create() gives a new bean. */
  public static class CounterHome
  {
    /**
     * Counts create() calls and numbers the beans by it, so "bean-1" then "bean-2" shows two
     * separate creates.
     */
    public int created;

    public Object create()
    {
      created++;
      return "bean-" + created;
    }
  }

  /**
   * Static because JNDI makes RemoteContextFactory itself from the class name in the properties
   * file; the test can reach it only through shared state.
   */
  static final Map REMOTE_BINDINGS = new HashMap();

  /** The initial context of the "remote server" that a jndi-properties-file names. */
  public static class RemoteContextFactory implements InitialContextFactory
  {
    public Context getInitialContext(Hashtable environment)
    {
      return context(REMOTE_BINDINGS);
    }
  }

  static Context context(final Map bindings)
  {
    // The proxy answers only a lookup of a bound name and close. Every other call, including a
    // lookup of an unbound name, throws NamingException. args is null for methods without
    // parameters, so the message then names the method instead.
    return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class }, new InvocationHandler()
    {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
      {
        if (method.getName().equals("lookup") && bindings.containsKey(String.valueOf(args[0])))
          return bindings.get(String.valueOf(args[0]));
        if (method.getName().equals("close"))
          return null;
        throw new NamingException("Not bound: " + (args == null ? method.getName() : args[0]));
      }
    });
  }

  @Test
  public void beanResolvedTwiceGivesTwoBeansFromTheHomeAtTheLocation() throws Exception
  {
    CounterHome home = new CounterHome();
    Map bindings = new HashMap();
    bindings.put("ejb/Counter", home);
    Context context = context(bindings);

    // A null EJBReference gives a plain local binding at "ejb/Counter".
    Reference ref = BeanBinding.createBinding("ejb/Counter", null);
    assertEquals("javax.ejb.EJBObject", ref.getClassName());
    assertEquals("bean-1", NamingManager.getObjectInstance(ref, null, context, null));
    assertEquals("bean-2", NamingManager.getObjectInstance(ref, null, context, null));

    // The home binding resolves to the home itself.
    Reference homeRef = BeanBinding.createHomeBinding(CounterHome.class, "ejb/Counter", null);
    assertSame(home, NamingManager.getObjectInstance(homeRef, null, context, null));
    // Still 2 after the home binding resolved, so resolving a home creates no bean.
    assertEquals(2, home.created);
  }

  @Test
  public void remoteServerReferenceLooksUpThroughItsJndiPropertiesFile() throws Exception
  {
    CounterHome remoteHome = new CounterHome();
    REMOTE_BINDINGS.put("ejb/Remote", remoteHome);
    // A temporary properties file whose only setting points JNDI at RemoteContextFactory.
    File file = File.createTempFile("jndi", ".properties");
    file.deleteOnExit();
    FileWriter out = new FileWriter(file);
    out.write("java.naming.factory.initial=" + RemoteContextFactory.class.getName() + "\n");
    out.close();
    EJBReference reference = new EJBReference("ejb/RemoteRef", "ejb/Remote");
    reference.setRemoteServerRef(true);
    reference.setJndiPropertiesFile(file.getPath());

    // The local context does not hold the location; only the remote server does.
    Context local = context(new HashMap());
    Reference ref = BeanBinding.createBinding("ejb/Remote", reference);
    assertEquals("bean-1", NamingManager.getObjectInstance(ref, null, local, null));
    Reference homeRef = BeanBinding.createHomeBinding(CounterHome.class, "ejb/Remote", reference);
    assertSame(remoteHome, NamingManager.getObjectInstance(homeRef, null, local, null));
  }

  @Test
  public void referenceWithoutLocationFails() throws Exception
  {
    // Built by hand with BeanBinding as factory but no address, so there is no location to look
    // up.
    Reference ref = new Reference("javax.ejb.EJBObject", BeanBinding.class.getName(), null);
    try
    {
      NamingManager.getObjectInstance(ref, null, context(new HashMap()), null);
      fail("resolved a reference without a location");
    }
    catch (NamingException e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("No location found in reference"));
    }
  }
}
