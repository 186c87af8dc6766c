/*
 * Runs the admin console's -convertDataSourceConfiguration command on small legacy data-source
 * files written to a temporary folder, and captures what the command prints. The output XML is
 * then parsed with DOM to check its connection pools, connection factories and managed data
 * sources. In these tests, success and the three conversion failures come back as printed text and
 * the command returns normally. A command missing its output file name throws
 * AdminCommandException instead.
 */
package oracle.oc4j.sql.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.client.orion.AdminCommandException;
import com.dorbevel.client.orion.Oc4jAdminConsole;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConvertLegacyConfigTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Swaps System.out for an autoflushing buffer around the command and restores it in finally, so
   * a throwing command still gets the real stream back. Returns everything printed meanwhile.
   */
  private String convert(String legacy, String converted) throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try
    {
      Oc4jAdminConsole.executeCommand(new String[] {"-convertDataSourceConfiguration", legacy, converted});
    }
    finally
    {
      System.setOut(out);
    }
    return buffer.toString();
  }

  /**
   * Writes text to the named file under the temporary root, replacing any earlier content, and
   * returns that file.
   */
  private File file(String name, String text) throws Exception
  {
    File file = new File(tmp.getRoot(), name);
    FileWriter out = new FileWriter(file);
    out.write(text);
    out.close();
    return file;
  }

  @Test
  public void convertsTwoLegacyDataSources() throws Exception
  {
    // The first source has a driver class, user, password and both location and ejb-location; the
    // second has no class, no user and no password.
    File legacy = file("legacy.xml", "<data-sources>"
      + "<data-source class='com.dorbevel.sql.DriverManagerDataSource' name='OrdersDS' location='jdbc/OrdersCoreDS'"
      + " ejb-location='jdbc/OrdersDS' connection-driver='org.h2.Driver' url='jdbc:h2:mem:orders' username='sa' password='pw'/>"
      + "<data-source name='StockDS' location='jdbc/StockDS' connection-driver='org.h2.Driver' url='jdbc:h2:mem:stock'/>"
      + "</data-sources>");
    File converted = new File(tmp.getRoot(), "converted.xml");
    String out = convert(legacy.getPath(), converted.getPath());
    assertTrue(out, out.contains("Conversion was successful."));

    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(converted);
    // One connection pool is made for each legacy data source.
    assertEquals(2, doc.getElementsByTagName("connection-pool").getLength());
    Element factory = (Element) doc.getElementsByTagName("connection-factory").item(0);
    // The first factory takes the connection driver as factory-class, plus url, user and password
    // from the legacy attributes.
    assertEquals("org.h2.Driver jdbc:h2:mem:orders sa pw", factory.getAttribute("factory-class") + " " + factory.getAttribute("url")
                 + " " + factory.getAttribute("user") + " " + factory.getAttribute("password"));
    Element orders = (Element) doc.getElementsByTagName("managed-data-source").item(0);
    Element stock = (Element) doc.getElementsByTagName("managed-data-source").item(1);
    // The name and pool name both come from the legacy name. The JNDI name comes from
    // ejb-location, giving jdbc/OrdersDS rather than jdbc/OrdersCoreDS.
    assertEquals("OrdersDS OrdersDS jdbc/OrdersDS", orders.getAttribute("name") + " " + orders.getAttribute("connection-pool-name")
                 + " " + orders.getAttribute("jndi-name"));
    // Without ejb-location, location becomes the JNDI name.
    assertEquals("jdbc/StockDS", stock.getAttribute("jndi-name"));
    // A legacy source without username gives a factory with no user attribute at all.
    assertTrue(!((Element) doc.getElementsByTagName("connection-factory").item(1)).hasAttribute("user"));
  }

  @Test
  public void vendorClassWithoutDriverBecomesFactoryClass() throws Exception
  {
    // A vendor DataSource class and no connection-driver: the class itself becomes factory-class.
    File legacy = file("legacy.xml", "<data-sources><data-source class='org.h2.jdbcx.JdbcDataSource' name='ArchiveDS'"
      + " location='jdbc/ArchiveDS' url='jdbc:h2:mem:archive'/></data-sources>");
    File converted = new File(tmp.getRoot(), "converted.xml");
    convert(legacy.getPath(), converted.getPath());
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(converted);
    assertEquals("org.h2.jdbcx.JdbcDataSource",
                 ((Element) doc.getElementsByTagName("connection-factory").item(0)).getAttribute("factory-class"));
  }

  @Test
  public void reportsFailuresAsWritten() throws Exception
  {
    // Truncated XML prints a parse failure plus its root cause rather than throwing.
    String out = convert(file("bad.xml", "<data-sources><data-source").getPath(), tmp.getRoot() + "/out.xml");
    assertTrue(out, out.contains("Conversion failed.  Reason: Cannot parse"));
    assertTrue(out, out.contains("Root cause: "));

    out = convert(tmp.getRoot() + "/missing.xml", tmp.getRoot() + "/out.xml");
    assertTrue(out, out.contains("Conversion failed.  Reason: File not found"));

    out = convert(file("nourl.xml", "<data-sources><data-source location='jdbc/X'/></data-sources>").getPath(), tmp.getRoot() + "/out.xml");
    assertTrue(out, out.contains("Conversion failed.  Reason: The data-source jdbc/X has no url"));
    // None of the three failed conversions left out.xml behind.
    assertTrue(!new File(tmp.getRoot(), "out.xml").exists());

    try
    {
      // Only one file name is given; the return code carried by the exception is checked as is.
      Oc4jAdminConsole.executeCommand(new String[] {"-convertDataSourceConfiguration", "legacy.xml"});
      fail("missing file name accepted");
    }
    catch (AdminCommandException e)
    {
      assertEquals(11, e.getReturnCode());
    }
  }
}
