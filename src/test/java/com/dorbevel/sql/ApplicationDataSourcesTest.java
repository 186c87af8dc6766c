/*
 * Drives the console's -application default data source commands against an ApplicationServer
 * started in the test with loopback ORMI settings. console builds the full argument list and runs
 * it. The list holds the URL with the server's actual port, the admin credentials, -application
 * default and then the command, and console returns what was printed to System.out. refused runs a
 * command that must fail and checks its return code and message. The single test installs an H2
 * data source, then lists, tests and removes it, and checks the refusals last, so each step
 * depends on the ones before it.
 */
package com.dorbevel.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.client.orion.AdminCommandException;
import com.dorbevel.client.orion.Oc4jAdminConsole;
import com.dorbevel.server.ApplicationServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.sql.DriverManager;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The -application data source commands from the console against a server started in the test.
 */
public class ApplicationDataSourcesTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Started inside the test; stop shuts it down only if it was created.
   */
  private ApplicationServer server;

  @After
  public void stop()
  {
    if (server != null)
      server.stop(true, "test done");
  }

  private String console(String[] command) throws Exception
  {
    // Five fixed arguments come before the command. For example, a three-word command gives an
    // array of eight, with slots 0 to 4 fixed and 5 to 7 copied from command.
    String[] args = new String[command.length + 5];
    // The settings ask for port 0, so the port is read from the running server's config.
    args[0] = "ormi://127.0.0.1:" + server.getLocalRmiServer().getConfig().getPort();
    args[1] = "admin";
    args[2] = "welcome1";
    args[3] = "-application";
    args[4] = "default";
    System.arraycopy(command, 0, args, 5, command.length);
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // System.out is swapped for an autoflushing buffer. The finally block restores the original
    // even when the console throws, so later output still reaches the real stream.
    System.setOut(new PrintStream(buffer, true));
    try
    {
      Oc4jAdminConsole.executeCommand(args);
    }
    finally
    {
      System.setOut(out);
    }
    return buffer.toString();
  }

  private void refused(String[] command, int code, String message) throws Exception
  {
    try
    {
      console(command);
      // command[0] is the command name, such as -removeDataSource.
      fail("accepted " + command[0]);
    }
    catch (AdminCommandException e)
    {
      // The console's message is used as the assertion text, so a wrong return code shows what the
      // console said.
      assertEquals(e.getMessage(), code, e.getReturnCode());
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void installListTestAndRemoveOverLoopback() throws Exception
  {
    File config = tmp.newFolder("config");
    FileWriter settings = new FileWriter(new File(config, "server.properties"));
    // Port 0 lets the server choose its port, and admin.user and admin.password set the account
    // that console logs in with.
    settings.write("ormi.address=127.0.0.1\normi.port=0\nadmin.user=admin\nadmin.password=welcome1\n");
    settings.close();
    server = new ApplicationServer(config);
    server.start();

    // An H2 file database under the temporary folder; backslashes become slashes so that the URL
    // is also well formed on Windows.
    String url = "jdbc:h2:" + new File(tmp.getRoot(), "orders").getAbsolutePath().replace('\\', '/');
    // Opening and closing a connection creates the database with user sa and password secret,
    // which the test and the wrong-password case later rely on.
    DriverManager.getConnection(url, "sa", "secret").close();
    // The jar that holds the H2 driver, found through its code source, is the file passed with
    // -jar.
    File h2 = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());

    console(new String[] {"-installDataSource", "-url", url, "-location", "jdbc/OrdersCoreDS", "-ejbLocation", "jdbc/OrdersDS",
                          "-connectionDriver", "org.h2.Driver", "-username", "sa", "-password", "secret", "-jar", h2.getPath()});
    // The install copies the jar into lib under the server home and writes data-sources.xml for
    // application default.
    assertTrue(new File(tmp.getRoot(), "lib/" + h2.getName()).isFile());
    assertTrue(new File(tmp.getRoot(), "application-deployments/default/data-sources.xml").isFile());
    // The -ejbLocation name is bound in the default application's server context, and the object
    // bound there hands out working connections.
    DataSource bound = (DataSource) server.getLocalRmiServer().getServerContext("default", true).lookupLocalObject("jdbc/OrdersDS");
    bound.getConnection().close();

    String out = console(new String[] {"-listDataSource"});
    // The list line shows jdbc/OrdersDS twice and then the URL.
    assertTrue(out, out.contains("jdbc/OrdersDS jdbc/OrdersDS " + url));
    out = console(new String[] {"-testDataSource", "-location", "jdbc/OrdersDS", "-username", "sa", "-password", "secret"});
    assertTrue(out, out.contains("tested successfully"));
    // A wrong password is refused with return code 1.
    refused(new String[] {"-testDataSource", "-location", "jdbc/OrdersDS", "-username", "sa", "-password", "wrong"},
            1, "Wrong user name or password");

    console(new String[] {"-removeDataSource", "-location", "jdbc/OrdersDS"});
    out = console(new String[] {"-listDataSource"});
    assertTrue(out, out.contains("No data sources installed in application default."));

    // Removing the data source a second time gives code 1. A -url without a value gives code 11,
    // while leaving -url out entirely gives code 1.
    refused(new String[] {"-removeDataSource", "-location", "jdbc/OrdersDS"}, 1, "No data source is installed at location jdbc/OrdersDS");
    refused(new String[] {"-installDataSource", "-location", "jdbc/X", "-url"}, 11, "-url");
    refused(new String[] {"-installDataSource", "-location", "jdbc/X"}, 1, "Missing -url");
  }
}
