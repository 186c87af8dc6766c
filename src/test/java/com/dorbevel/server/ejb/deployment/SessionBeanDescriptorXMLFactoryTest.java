/*
 * Checks session bean descriptor parsing in EJBModuleDeployer.parse and
 * SessionBeanDescriptorXMLFactory, and the descriptors that EJBModuleDeployer.deploy writes. parse
 * wraps a session body into a one-bean ejb-jar.xml of a given version, with an optional
 * orion-ejb-jar.xml entry, and bean returns that bean's descriptor. The tests show faults refused
 * with InstantiationException messages, EJB 3 tags honored only in an EJB 3 module, and a
 * replication setting. They then deploy a directory module twice, capture the warning it logs and
 * read the written descriptors back, and finally deploy a jar with "[NONE]" so its descriptors are
 * written inside it.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static org.junit.Assert.*;

public class SessionBeanDescriptorXMLFactoryTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static Document doc(String xml) throws Exception
  {
    // Parsed from UTF-8 bytes so the result does not depend on the platform charset.
    return XMLUtils.getDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  static Document read(File file) throws Exception
  {
    return XMLUtils.getDocument(new java.io.FileInputStream(file));
  }

  /** One bean "Cart" in a module of the given ejb-jar version, with its Oracle entry if any. */
  static EJBPackage parse(String version, String session, String oracleEntry) throws Exception
  {
    // A null version leaves the version attribute out entirely.
    String ejbJar = "<ejb-jar" + (version == null ? "" : " version=\"" + version + "\"")
      + "><enterprise-beans><session><ejb-name>Cart</ejb-name>" + session + "</session></enterprise-beans></ejb-jar>";
    // With no Oracle entry, parse gets a null orion document.
    Document oracle = oracleEntry == null ? null : doc("<orion-ejb-jar><enterprise-beans>" + oracleEntry + "</enterprise-beans></orion-ejb-jar>");
    return EJBModuleDeployer.parse("cart.jar", doc(ejbJar), oracle);
  }

  static SessionBeanDescriptor bean(String version, String session, String oracleEntry) throws Exception
  {
    // The module holds only Cart, so the first bean is it.
    return (SessionBeanDescriptor) parse(version, session, oracleEntry).getBeans().get(0);
  }

  @Test
  public void descriptorFaultsFailWithTheirMessages() throws Exception
  {
    // Each row holds the ejb-jar version, the session body, an orion entry or null, and a fragment
    // of the expected message. For example, a Singleton type in a 2.1 module is refused, and so is
    // a session bean redeclared as an entity-deployment.
    String[][] faults = {
      { "2.1", "<session-type>Singleton</session-type>", null, "Invalid <session-type>, type=Singleton" },
      { "3.0", "<session-type>Stateless</session-type><callback-listener>L</callback-listener>", null, "<callback-listener> has been removed" },
      { "3.0", "<timeout-method><method-params/></timeout-method>", null, "Missing <method-name> from <timeout-method>" },
      { "3.0", "<remove-method><retain-if-exception>true</retain-if-exception></remove-method>", null, "Missing <bean-method> tag under <remove-method>" },
      { "3.0", "<init-method><create-method><method-name>create</method-name></create-method></init-method>", null, "Missing <bean-method> tag under <init-method>" },
      { "3.0", "<remove-method><bean-method><method-name>*</method-name></bean-method></remove-method>", null, "Missing or null <method-name> tag under <remove-method>" },
      { "2.1", "<session-type>Stateful</session-type><session-type>Stateless</session-type>", null, "session bean type cannot be overridden" },
      { "2.1", "<session-type>Stateful</session-type>", "<entity-deployment name=\"Cart\"/>", "redefined in orion-ejb-jar.xml as <entity-deployment>" },
    };
    for (int i = 0; i < faults.length; i++)
    {
      try
      {
        parse(faults[i][0], faults[i][1], faults[i][2]);
        // fail throws AssertionError, which the catch below does not take, so a fault that parses
        // ends the test.
        fail("accepted: " + faults[i][1]);
      }
      catch (InstantiationException e)
      {
        assertTrue(e.getMessage(), e.getMessage().indexOf(faults[i][3]) >= 0);
      }
    }
  }

  @Test
  public void sessionTypeEjb3TagsAndReplication() throws Exception
  {
    // A repeated session type that agrees is accepted; the type is read in any letter case.
    assertTrue(bean("2.1", "<session-type>stateful</session-type><session-type>Stateful</session-type>", null).isStateful());

    // EJB 3 tags count only in an EJB 3 module; a 2.x module ignores them.
    String ejb3 = "<session-type>Stateful</session-type><callback-listener>L</callback-listener>"
      + "<remove-method><bean-method><method-name>checkout</method-name></bean-method><retain-if-exception>TRUE</retain-if-exception></remove-method>"
      + "<init-method><bean-method><method-name>init</method-name></bean-method></init-method>"
      + "<timeout-method><method-name>expire</method-name></timeout-method><post-construct><lifecycle-callback-method>setUp</lifecycle-callback-method></post-construct>";
    // The same EJB 3 tags in a 2.1 module leave no remove methods and no timeout method.
    SessionBeanDescriptor old = bean("2.1", ejb3, null);
    assertTrue(old.getRemoveMethods().isEmpty());
    assertNull(old.getTimeoutMethodName());
    // The callback-listener is dropped for 3.0, because there it is a fault (the second row of the
    // fault table).
    SessionBeanDescriptor bean = bean("3.0", ejb3.replaceFirst("<callback-listener>L</callback-listener>", ""), null);
    assertEquals(1, bean.getRemoveMethods().size());
    assertEquals(1, bean.getInitMethods().size());
    assertEquals("expire", bean.getTimeoutMethodName());

    // "inherited" keeps the descriptor's policy; another value replaces it.
    Object policy = bean.getReplicationPolicy();
    // The orion element is applied directly to the parsed bean, without a full module parse.
    SessionBeanDescriptorXMLFactory.getInstance().parseOracleEJBJarXML(bean, doc("<session-deployment name=\"Cart\" replication=\"inherited\"/>").getDocumentElement());
    assertSame(policy, bean.getReplicationPolicy());
    SessionBeanDescriptorXMLFactory.getInstance().parseOracleEJBJarXML(bean, doc("<session-deployment name=\"Cart\" replication=\"onShutdown\"/>").getDocumentElement());
    assertNotSame(policy, bean.getReplicationPolicy());
    assertEquals("onShutdown", bean.getReplicationPolicy().getReplicationTriggerName());
  }

  static void write(File file, String text) throws Exception
  {
    // Creates META-INF and any other missing parent directory first.
    file.getParentFile().mkdirs();
    PrintWriter out = new PrintWriter(file, "UTF-8");
    out.print(text);
    out.close();
  }

  /**
   * Returns the first element of that tag whose name attribute matches, or null.
   */
  static Element entry(Document doc, String tag, String name)
  {
    org.w3c.dom.NodeList entries = doc.getElementsByTagName(tag);
    for (int i = 0; i < entries.getLength(); i++)
    {
      if (name.equals(((Element) entries.item(i)).getAttribute("name")))
        return (Element) entries.item(i);
    }
    return null;
  }

  @Test
  public void writtenDescriptorsKeepTheirDefaultsAndReadBack() throws Exception
  {
    File root = folder.getRoot();
    File module = new File(root, "shop-ejb.jar");
    // A directory module holding a stateful Cart with bean-managed transactions, an entity Item
    // and a stateless Counter.
    write(new File(module, "META-INF/ejb-jar.xml"), "<ejb-jar version=\"2.1\"><enterprise-beans>"
      + "<session><ejb-name>Cart</ejb-name><home>shop.CartHome</home><remote>shop.Cart</remote>"
      + "<ejb-class>shop.CartBean</ejb-class><session-type>Stateful</session-type><transaction-type>Bean</transaction-type></session>"
      + "<entity><ejb-name>Item</ejb-name><ejb-class>shop.ItemBean</ejb-class></entity>"
      + "<session><ejb-name>Counter</ejb-name><ejb-class>shop.CounterBean</ejb-class><session-type>Stateless</session-type></session>"
      + "</enterprise-beans><assembly-descriptor/></ejb-jar>");
    // Counter is given a timeout, a setting for stateful beans only, which produces the warning
    // checked below; Cart carries an ejb-ref-mapping to a remote server.
    write(new File(module, "META-INF/orion-ejb-jar.xml"), "<orion-ejb-jar><enterprise-beans>"
      + "<session-deployment name=\"Cart\" location=\"shop/Cart\" timeout=\"1800\" idletime=\"never\" passivate-count=\"0\">"
      + "<ejb-ref-mapping name=\"ejb/Rates\" location=\"rates/Rates\" remote-server-ref=\"true\" jndi-properties-file=\"rates.properties\"/></session-deployment>"
      + "<session-deployment name=\"Counter\" timeout=\"60\" transaction-timeout=\"30\" persistence-filename=\"counter.ser\"/>"
      + "<entity-deployment name=\"Item\" table=\"ITEMS\"/></enterprise-beans></orion-ejb-jar>");

    // Stateful-only settings on a stateless bean are logged as a warning, at the default level,
    // with the bundle's text.
    final List messages = new ArrayList();
    // The handler captures formatted messages from this logger and is removed in finally, so it
    // never outlives the test.
    Logger logger = Logger.getLogger("oracle.j2ee.ejb.deployment");
    Handler handler = new Handler()
    {
      // formatMessage fills in the localized text and parameters without level or time, so the
      // exact text can be compared.
      public void publish(LogRecord record) { messages.add(new SimpleFormatter().formatMessage(record)); }
      public void flush() { }
      public void close() { }
    };
    logger.addHandler(handler);
    try
    {
      // Deployed twice: first into an explicit deployments directory, then with none given, into
      // the default directory under root.
      EJBModuleDeployer.deploy("shop", module, new File(root, "deployments").getPath(), null);
      EJBModuleDeployer.deploy("shop", module, null, new File(root, "default"));
    }
    finally
    {
      logger.removeHandler(handler);
    }
    assertTrue(messages.toString(), messages.contains("[shop-ejb.jar:Counter] timeout tag is only valid for Stateful session beans."));

    File written = new File(root, "deployments/shop/shop-ejb.jar");
    assertTrue(new File(root, "default/shop/shop-ejb.jar/orion-ejb-jar.xml").isFile());
    Document oracle = read(new File(written, "orion-ejb-jar.xml"));
    Element cart = entry(oracle, "session-deployment", "Cart");
    assertEquals("shop/Cart", cart.getAttribute("location"));
    // The written Cart entry has no timeout attribute, while its idletime and passivate-count stay
    // as given and persistence-filename reads "[NONE]".
    assertFalse(cart.hasAttribute("timeout"));
    assertEquals("never", cart.getAttribute("idletime"));
    assertEquals("0", cart.getAttribute("passivate-count"));
    assertEquals("[NONE]", cart.getAttribute("persistence-filename"));
    Element counter = entry(oracle, "session-deployment", "Counter");
    // Neither stateful-only setting is written for the stateless Counter.
    assertFalse(counter.hasAttribute("timeout") || counter.hasAttribute("passivate-count"));
    assertEquals("30", counter.getAttribute("transaction-timeout"));
    assertEquals("counter.ser", counter.getAttribute("persistence-filename"));
    assertEquals("ITEMS", entry(oracle, "entity-deployment", "Item").getAttribute("table"));

    // ejb-jar.xml read back gives the same beans; the entity is kept as it stood.
    EJBPackage again = EJBModuleDeployer.parse("shop-ejb.jar", read(new File(written, "ejb-jar.xml")), oracle);
    SessionBeanDescriptor cartAgain = (SessionBeanDescriptor) again.getBeans().get(0);
    assertTrue(cartAgain.isStateful());
    assertEquals(BeanDescriptor.TRANSACTION_TYPE_BEAN, cartAgain.getTransactionType());
    assertEquals("shop.CartHome", cartAgain.getHomeName());
    EJBReference rates = (EJBReference) cartAgain.getEJBReferences().get(0);
    assertTrue(rates.isRemoteServerRef());
    assertEquals("rates.properties", rates.getJndiPropertiesFile());
    assertEquals("Stateless", ((BeanDescriptor) again.getBeans().get(1)).getBeanTypeString());
    // The entity element is written back once, unchanged in count.
    assertEquals(1, read(new File(written, "ejb-jar.xml")).getElementsByTagName("entity").getLength());

    // "[NONE]": a jar module gets its descriptors written inside it.
    File packed = new File(root, "packed.jar");
    java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(packed));
    out.putNextEntry(new java.util.jar.JarEntry("META-INF/ejb-jar.xml"));
    out.write("<ejb-jar><enterprise-beans><session><ejb-name>Quote</ejb-name><session-type>Stateless</session-type></session></enterprise-beans></ejb-jar>".getBytes("UTF-8"));
    // Closing the stream completes the jar before deploy opens it.
    out.close();
    EJBModuleDeployer.deploy("shop", packed, "[NONE]", null);
    java.util.jar.JarFile packedJar = new java.util.jar.JarFile(packed);
    Document inside = XMLUtils.getDocument(packedJar.getInputStream(packedJar.getJarEntry("META-INF/orion-ejb-jar.xml")));
    packedJar.close();
    assertEquals("[NONE]", entry(inside, "session-deployment", "Quote").getAttribute("persistence-filename"));
  }
}
