/*
 * Deploys an .ear holding one EJB module to a ServerFixture through the admin console, then checks
 * the files the server writes and the console's errors. ejbJar packs ejb-jar.xml, an
 * orion-ejb-jar.xml whose Cart entry carries the given timeout, and the compiled classes of two
 * empty interfaces; ear wraps that jar with an application.xml naming it. The first test deploys,
 * checks the written Cart entry and the client jar, then updates the module and shows two refused
 * updates leave the application started. The second shows that one faulty bean keeps the whole
 * application from deploying.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.client.orion.AdminCommandException;
import com.dorbevel.server.Application;
import com.dorbevel.server.ServerFixture;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.Assert.*;

/**
 * An .ear with an EJB module deployed with the console over loopback: its session bean
 * descriptors written, -iiopClientJar, -updateEJBModule, and a faulty module refused.
 */
public class EJBModuleDeployTest
{
  /**
   * Empty interfaces standing as Cart's home and remote. Their class files go into the module so
   * the client jar has real classes to hold.
   */
  public interface CartHome { }
  public interface Cart { }

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Stopped after each test only when one was created.
   */
  private ServerFixture fixture;

  @After
  public void stop()
  {
    if (fixture != null)
      fixture.stop();
  }

  static byte[] readAll(Class type) throws Exception
  {
    // Reads a class's bytes from its classpath resource: a.b.C is read from "/a/b/C.class".
    return type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class").readAllBytes();
  }

  static byte[] ejbJar(String ejbJarXml, String timeout) throws Exception
  {
    // Entries are given as name then content. Cart gets a location and the given timeout; Quote
    // gets only an idletime.
    return ServerFixture.zip(new Object[] {
      "META-INF/ejb-jar.xml", ejbJarXml,
      "META-INF/orion-ejb-jar.xml", "<orion-ejb-jar><enterprise-beans>"
        + "<session-deployment name=\"Cart\" location=\"shop/Cart\" timeout=\"" + timeout + "\"/>"
        + "<session-deployment name=\"Quote\" idletime=\"100\"/></enterprise-beans></orion-ejb-jar>",
      CartHome.class.getName().replace('.', '/') + ".class", readAll(CartHome.class),
      Cart.class.getName().replace('.', '/') + ".class", readAll(Cart.class) });
  }

  /**
   * quoteBody decides whether the Quote bean is valid or faulty.
   */
  static String beans(String quoteBody)
  {
    return "<ejb-jar version=\"3.0\"><enterprise-beans>"
      + "<session><ejb-name>Cart</ejb-name><home>" + CartHome.class.getName() + "</home><remote>" + Cart.class.getName() + "</remote>"
      + "<ejb-class>shop.CartBean</ejb-class><session-type>Stateful</session-type></session>"
      + "<session><ejb-name>Quote</ejb-name><ejb-class>shop.QuoteBean</ejb-class>" + quoteBody + "</session>"
      + "</enterprise-beans></ejb-jar>";
  }

  File ear(String name, byte[] ejbJar) throws Exception
  {
    File ear = new File(folder.getRoot(), name);
    Files.write(ear.toPath(), ServerFixture.zip(new Object[] {
      "META-INF/application.xml", "<application><module><ejb>shop-ejb.jar</ejb></module></application>",
      "shop-ejb.jar", ejbJar }));
    return ear;
  }

  /**
   * The written descriptor must hold exactly the two session entries; the first is taken as Cart,
   * as the name check that follows confirms.
   */
  static Element cart(File orionEjbJar) throws Exception
  {
    Document doc = XMLUtils.getDocument(new FileInputStream(orionEjbJar));
    NodeList entries = doc.getElementsByTagName("session-deployment");
    assertEquals(2, entries.getLength());
    return (Element) entries.item(0);
  }

  @Test
  public void deployWritesDescriptorsGivesClientJarAndUpdatesTheModule() throws Exception
  {
    fixture = new ServerFixture(folder.newFolder("home"), "");
    File clientJar = new File(folder.getRoot(), "client.jar");
    // Deploys under the name "shop" and asks for the client jar at clientJar.
    fixture.console(new String[] { "-deploy", "-file", ear("shop.ear", ejbJar(beans("<session-type>Stateless</session-type>"), "600")).getPath(),
                                   "-deploymentName", "shop", "-iiopClientJar", clientJar.getPath() });

    // Descriptors are written under application-deployments/<deployment name>/<module name>/ in
    // the server home.
    File written = new File(fixture.home, "application-deployments/shop/shop-ejb.jar/orion-ejb-jar.xml");
    Element cart = cart(written);
    assertEquals("Cart", cart.getAttribute("name"));
    assertEquals("600", cart.getAttribute("timeout"));
    assertEquals("shop/Cart", cart.getAttribute("location"));
    assertTrue(new File(written.getParentFile(), "ejb-jar.xml").isFile());

    JarFile jar = new JarFile(clientJar);
    assertNotNull(jar.getJarEntry(CartHome.class.getName().replace('.', '/') + ".class"));
    assertNotNull(jar.getJarEntry(Cart.class.getName().replace('.', '/') + ".class"));
    // Two entries only: the interface classes, with no descriptors or bean classes.
    assertEquals(2, jar.size());
    jar.close();

    // -updateEJBModule: the new jar's descriptors are parsed and written again.
    File update = new File(folder.getRoot(), "update.jar");
    // The same beans with Cart's timeout changed from 600 to 900, so a rewrite is visible.
    Files.write(update.toPath(), ejbJar(beans("<session-type>Stateless</session-type>"), "900"));
    fixture.console(new String[] { "-application", "shop", "-updateEJBModule", "shop-ejb.jar", "-file", update.getPath() });
    assertEquals("900", cart(written).getAttribute("timeout"));
    try
    {
      // The module name must match one in the application.
      fixture.console(new String[] { "-application", "shop", "-updateEJBModule", "other.jar", "-file", update.getPath() });
      fail("updated a module the application does not have");
    }
    catch (AdminCommandException e)
    {
      assertTrue(e.getMessage(), e.getMessage().indexOf("No EJB module other.jar in application shop") >= 0);
    }
    // a file that cannot be read fails before the application is stopped
    try
    {
      fixture.console(new String[] { "-application", "shop", "-updateEJBModule", "shop-ejb.jar", "-file", "missing.jar" });
      fail("updated from a missing file");
    }
    catch (AdminCommandException e)
    {
      assertTrue(e.getMessage(), e.getMessage().indexOf("missing.jar") >= 0);
    }
    // After both refused updates, the application still runs.
    assertEquals(Application.STARTED, fixture.server.getApplication("shop").getstate());
    fixture.console(new String[] { "-undeploy", "shop" });
    assertFalse(new File(fixture.home, "application-deployments/shop").exists());
  }

  @Test
  public void faultyModuleIsRefusedWithItsMessage() throws Exception
  {
    fixture = new ServerFixture(folder.newFolder("home"), "");
    // A remove-method without its bean-method is a fault, as in
    // SessionBeanDescriptorXMLFactoryTest.
    String quote = "<session-type>Stateless</session-type><remove-method><retain-if-exception>true</retain-if-exception></remove-method>";
    try
    {
      fixture.console(new String[] { "-deploy", "-file", ear("bad.ear", ejbJar(beans(quote), "600")).getPath(), "-deploymentName", "bad" });
      fail("faulty module deployed");
    }
    catch (AdminCommandException e)
    {
      // The console reports the failure with a non-zero return code, and the application is not
      // registered.
      assertTrue(e.getReturnCode() != 0);
      assertTrue(e.getMessage(), e.getMessage().indexOf("Missing <bean-method> tag under <remove-method> for beanQuote") >= 0);
    }
    assertNull(fixture.server.getApplication("bad"));
  }
}
