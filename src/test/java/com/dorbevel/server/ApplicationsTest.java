/*
 * Drives the console's application and connector commands against a real server started from a
 * temporary home for each test. Commands run either in-process through fixture.console, or through
 * remote, which looks up the administrator by the fixture's ormi URL and marks the command as not
 * local so archives are uploaded. Results are checked through the server's Application objects,
 * the server log and the files under the home folder. After each test the server is stopped and
 * the shared ORMI client is ended.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.client.orion.AdminCommandBase;
import com.dorbevel.client.orion.AdminCommandException;
import com.dorbevel.client.orion.AdminCommandParser;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.rmi.RMIClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.Context;
import javax.sql.DataSource;

import oracle.j2ee.rmi.RMIInitialContextFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * -deploy, -undeploy, -application, -deployconnector and -undeployconnector over loopback.
 */
public class ApplicationsTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Set by each test. It stays null if a test fails before starting a server, which stop checks.
   */
  private ServerFixture fixture;

  @After
  public void stop()
  {
    if (fixture != null)
      fixture.stop();
    // The ORMI client comes from getInstance and is shared by the whole process, so it is ended
    // after every test, even when no fixture was created.
    RMIClient.getInstance().destroy("test done");
  }

  /**
   * Returns the message of the AdminCommandException the command must throw with a non-zero code,
   * and fails the test if it completes. The final return only satisfies the compiler.
   */
  private String error(String[] command)
  {
    try {
      fixture.console(command);
    }
    catch (AdminCommandException e) {
      assertTrue(e.getReturnCode() != 0);
      return e.getMessage();
    }
    fail("no error for " + Arrays.asList(command));
    return null;
  }

  /**
   * Runs the command as the console does for a server on another machine: archives are uploaded.
   */
  private void remote(String[] command) throws Exception
  {
    // admin and welcome1 are the user and password that ServerFixture writes into
    // server.properties.
    Hashtable env = new Hashtable();
    env.put(Context.PROVIDER_URL, fixture.url());
    env.put(Context.SECURITY_PRINCIPAL, "admin");
    env.put(Context.SECURITY_CREDENTIALS, "welcome1");
    ApplicationServerAdministrator admin = (ApplicationServerAdministrator)
      new RMIInitialContextFactory().getInitialContext(env).lookup("java:comp/ServerAdministrator");
    AdminCommandBase parsed = AdminCommandParser.parse(new ArrayList(Arrays.asList(command)));
    // Marking the command as not local makes it act as it would against a remote server, so the
    // archive is uploaded rather than read by the server from the local path.
    parsed.setIsLocalHost(false);
    parsed.execute(admin);
  }

  @Test
  public void deployStopRestartUndeploy() throws Exception
  {
    fixture = new ServerFixture(folder.newFolder(), "");
    File ear = ServerFixture.ear(folder.newFile("shop.ear"));
    // A local deploy must leave shop started, logged, able to load hello.txt from lib.jar, and
    // unpacked under applications/shop.
    fixture.console(new String[] { "-deploy", "-file", ear.getPath(), "-deploymentName", "shop" });
    Application shop = fixture.server.getApplication("shop");
    assertEquals(Application.STARTED, shop.getstate());
    assertTrue(fixture.log().contains("Application shop state: started"));
    assertNotNull(shop.getBeansClassLoader().getResource("hello.txt"));
    File directory = new File(fixture.home, "applications/shop");
    assertTrue(new File(directory, "lib.jar").isFile());

    fixture.console(new String[] { "-application", "shop", "-stop" });
    assertEquals(Application.STOPPED, shop.getstate());
    assertTrue(fixture.log().contains("Application shop state: stopped"));
    // Once stopped, the application's loader no longer finds the module's resource.
    assertNull(shop.getBeansClassLoader().getResource("hello.txt"));

    // a newer archive is unpacked again on restart
    File marker = new File(directory, "marker");
    assertTrue(marker.createNewFile());
    File stored = new File(fixture.home, "applications/shop.ear");
    // The stored archive's time is set to 5000 ms after the unpacked directory's. A restart that
    // unpacks again therefore deletes the marker file placed in that directory.
    assertTrue(stored.setLastModified(directory.lastModified() + 5000));
    fixture.console(new String[] { "-application", "shop", "-restart" });
    assertEquals(Application.STARTED, shop.getstate());
    assertFalse(marker.exists());

    // Undeploy removes the application, its unpacked directory and its stored archive.
    fixture.console(new String[] { "-undeploy", "shop" });
    assertNull(fixture.server.getApplication("shop"));
    assertTrue(fixture.log().contains("Application shop destroyed"));
    assertFalse(directory.exists());
    assertFalse(stored.exists());
  }

  @Test
  public void uploadedDeploymentWithChildApplication() throws Exception
  {
    fixture = new ServerFixture(folder.newFolder(), "");
    File ear = ServerFixture.ear(folder.newFile("shop.ear"));
    // An uploaded deploy leaves the source ear in place and keeps its own copy at
    // applications/shop.ear.
    remote(new String[] { "-deploy", "-file", ear.getPath(), "-deploymentName", "shop" });
    // desk is deployed as a child of shop, so its parent is shop and its beans loader delegates to
    // shop's loader.
    remote(new String[] { "-deploy", "-file", ear.getPath(), "-deploymentName", "desk",
                          "-parent", "shop", "-targetPath", folder.newFolder().getPath() });
    Application shop = fixture.server.getApplication("shop");
    Application desk = fixture.server.getApplication("desk");
    assertTrue(ear.isFile());
    assertTrue(new File(fixture.home, "applications/shop.ear").isFile());
    assertSame(shop, desk.getParent());
    assertSame(shop.getBeansClassLoader(), desk.getBeansClassLoader().getParent());

    // Stopping and starting the parent also stops and starts the child.
    fixture.console(new String[] { "-application", "shop", "-stop" });
    assertEquals(Application.STOPPED, desk.getstate());
    fixture.console(new String[] { "-application", "shop", "-start" });
    assertEquals(Application.STARTED, desk.getstate());

    // redeploying replaces the application, and its child goes with the old one
    remote(new String[] { "-deploy", "-file", ear.getPath(), "-deploymentName", "shop" });
    // The redeployed shop is a new Application object, and desk is no longer registered.
    assertNotSame(shop, fixture.server.getApplication("shop"));
    assertNull(fixture.server.getApplication("desk"));
  }

  @Test
  public void startingAgainDeploysWhatWasDeployed() throws Exception
  {
    File home = folder.newFolder();
    // AJP is bound to loopback with port 0 so a free port is chosen. get later reads that port
    // back from the log.
    fixture = new ServerFixture(home, "ajp.address=127.0.0.1\najp.port=0\n");
    String ear = ServerFixture.ear(folder.newFile("shop.ear")).getPath();
    File rar = folder.newFile("ra.rar");
    Files.write(rar.toPath(), ServerFixture.zip(new Object[] { "META-INF/ra.xml", "<connector/>" }));
    fixture.console(new String[] { "-deploy", "-file", ear, "-deploymentName", "shop" });
    fixture.console(new String[] { "-deploy", "-file", ear, "-deploymentName", "keep", "-parent", "shop",
                                   "-deploymentDirectory", "D" });
    fixture.console(new String[] { "-bindWebApp", "shop", "web", "default-web-site", "/store" });
    fixture.console(new String[] { "-deployconnector", "-file", rar.getPath(), "-name", "ra1" });
    fixture.console(new String[] { "-application", "default", "-installDataSource", "-url", "jdbc:h2:mem:shop",
                                   "-location", "jdbc/ShopDS" });
    // After this stop, a new fixture on the same home must restore everything deployed above. Its
    // constructor rewrites server.properties with the same settings.
    fixture.stop();

    fixture = new ServerFixture(home, "ajp.address=127.0.0.1\najp.port=0\n");
    // keep must come back under shop with its deployment directory D.
    Application keep = fixture.server.getApplication("keep");
    assertSame(fixture.server.getApplication("shop"), keep.getParent());
    assertEquals("D", keep.getConfig().getDeploymentDirectory());
    // The web module bound at /store answers over AJP, so the binding was restored.
    assertTrue(fixture.get("/store/x").contains("GET /store/x"));
    // ra1 must exist again for this undeploy to succeed, and the data source installed in the
    // default application must still be bound and able to open a connection.
    fixture.console(new String[] { "-undeployconnector", "-name", "ra1" });
    ((DataSource)fixture.server.getLocalRmiServer().getServerContext("default", true)
      .lookupLocalObject("jdbc/ShopDS")).getConnection().close();
  }

  @Test
  public void deployErrors() throws Exception
  {
    fixture = new ServerFixture(folder.newFolder(), "");
    File ear = ServerFixture.ear(folder.newFile("shop.ear"));
    File text = folder.newFile("bad.ear");
    Files.write(text.toPath(), "not an archive".getBytes());
    try {
      // A -deploy without -file fails with return code 11.
      fixture.console(new String[] { "-deploy", "-deploymentName", "shop" });
      fail();
    }
    catch (AdminCommandException e) {
      assertEquals(11, e.getReturnCode());
    }
    // An archive that is not a zip is refused, and the check below confirms it leaves nothing in
    // the applications folder.
    assertTrue(error(new String[] { "-deploy", "-file", text.getPath(), "-deploymentName", "bad" })
               .startsWith("Application bad is not a valid .ear"));
    assertEquals(0, new File(fixture.home, "applications").list().length);
    // A missing parent, a missing application to undeploy and a missing application to start each
    // fail with a message naming it.
    assertEquals("No such parent application: none",
                 error(new String[] { "-deploy", "-file", ear.getPath(), "-deploymentName", "x",
                                      "-parent", "none" }));
    assertEquals("No such application: none", error(new String[] { "-undeploy", "none" }));
    assertEquals("No such application: none",
                 error(new String[] { "-application", "none", "-start" }));
    try {
      // An empty archive sent as an upload is refused with this exact message.
      remote(new String[] { "-deploy", "-file", folder.newFile("empty.ear").getPath(),
                            "-deploymentName", "empty" });
      fail();
    }
    catch (AdminCommandException e) {
      assertEquals("Uploaded file should not be empty!", e.getMessage());
    }
  }

  @Test
  public void deployAndUndeployConnector() throws Exception
  {
    fixture = new ServerFixture(folder.newFolder(), "");
    File rar = folder.newFile("adapter.rar");
    Files.write(rar.toPath(), ServerFixture.zip(new Object[] { "META-INF/ra.xml", "<connector/>" }));
    // The uploaded connector is unpacked under connectors/ra1, and its META-INF/ra.xml is checked
    // below.
    remote(new String[] { "-deployconnector", "-file", rar.getPath(), "-name", "ra1",
                          "-nativeLibPath", "lib", "-grantAllPermissions" });
    assertTrue(new File(fixture.home, "connectors/ra1/META-INF/ra.xml").isFile());
    fixture.console(new String[] { "-undeployconnector", "-name", "ra1" });
    // Undeploy empties the connectors folder, so a second undeploy of ra1 fails.
    assertEquals(0, new File(fixture.home, "connectors").list().length);
    assertEquals("No such connector: ra1", error(new String[] { "-undeployconnector", "-name", "ra1" }));
    // An archive without META-INF/ra.xml is refused with a message naming the file.
    Files.write(rar.toPath(), ServerFixture.zip(new Object[] { "META-INF/other.xml", "<x/>" }));
    assertEquals("adapter.rar is not a resource adapter archive: no META-INF/ra.xml",
                 error(new String[] { "-deployconnector", "-file", rar.getPath(), "-name", "ra2" }));
  }
}
