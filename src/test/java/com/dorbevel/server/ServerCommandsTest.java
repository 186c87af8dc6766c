/*
 * Starts a server from a temporary home for each test and drives its lifecycle through the
 * console. Covered are the start and stop log lines and log events, how -shutdown modes treat
 * applications, -updateConfig rereading the password and allowed addresses, and the order of steps
 * in -restart. Also covered are the console's codes and messages for a wrong URL scheme, an
 * unreachable port, bad arguments, and OPMN mode reading its password from a file under the home
 * property. code turns each console call into a return code, with 0 for success.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.client.orion.AdminCommandException;
import com.dorbevel.client.orion.Oc4jAdminConsole;
import com.dorbevel.server.rmi.RMIClient;
import com.dorbevel.util.LogEvent;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server start and the console's -shutdown, -restart and -updateConfig over loopback.
 */
public class ServerCommandsTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private ServerFixture fixture;

  @After
  public void stop()
  {
    if (fixture != null)
      fixture.stop();
    RMIClient.getInstance().destroy("test done");
  }

  /**
   * Returns 0 when the command completes, and otherwise the return code of the
   * AdminCommandException.
   */
  private static int code(ServerFixture fixture, String password, String[] command)
  {
    try {
      fixture.console(password, command);
      return 0;
    }
    catch (AdminCommandException e) {
      return e.getReturnCode();
    }
  }

  /**
   * The 30-second limit fails the test instead of letting waitForShutdown block forever.
   */
  @Test(timeout = 30000)
  public void shutdownLogsStoppedWithReason() throws Exception
  {
    fixture = new ServerFixture(folder.newFolder(), "");
    assertTrue(fixture.log().contains("10.1.3.1.0 Started"));
    // In ordinary mode the reason appears in parentheses in the stop line, and the default
    // application ends up stopped.
    fixture.console(new String[] { "-shutdown", "ordinary", "maintenance" });
    fixture.server.waitForShutdown();
    assertTrue(fixture.log().contains("10.1.3.1.0 Stopped (maintenance)"));
    assertEquals(Application.STOPPED, fixture.server.getDefaultApplication().getstate());
    // The server's log events start with the Started line and end with the Stopped line.
    LogEvent[] events = fixture.server.getLocalRmiServer().getLogEvents();
    assertTrue(events[0].toString().endsWith(" 10.1.3.1.0 Started"));
    assertTrue(events[events.length - 1].toString().endsWith(" 10.1.3.1.0 Stopped (maintenance)"));

    // force leaves the applications as they are
    fixture = new ServerFixture(folder.newFolder(), "");
    fixture.console(new String[] { "-shutdown", "force" });
    fixture.server.waitForShutdown();
    assertEquals(Application.STARTED, fixture.server.getDefaultApplication().getstate());
    // With no reason given, the stop line reads "Server shut down". The log is passed as the
    // assertion message so a failure shows it.
    assertTrue(fixture.log(), fixture.log().contains("10.1.3.1.0 Stopped (Server shut down)"));
  }

  @Test
  public void updateConfigRereadsPasswordAndAllowedAddresses() throws Exception
  {
    fixture = new ServerFixture(folder.newFolder(), "");
    // The new password in the file takes effect once -updateConfig runs, so the old password then
    // fails with code 1.
    fixture.writeSettings("admin.password=changed\n");
    fixture.console(new String[] { "-updateConfig" });
    assertTrue(fixture.log().contains("Configuration updated"));
    assertEquals(1, code(fixture, "welcome1", new String[] { "-updateConfig" }));
    fixture.writeSettings("admin.password=changed\normi.allow=10.9.8.7\n");
    assertEquals(0, code(fixture, "changed", new String[] { "-updateConfig" }));
    assertEquals(3, code(fixture, "changed", new String[] { "-updateConfig" }));
  }

  @Test
  public void restartStopsAndStartsApplicationsWithNewSettings() throws Exception
  {
    fixture = new ServerFixture(folder.newFolder(), "");
    File ear = ServerFixture.ear(folder.newFile("shop.ear"));
    fixture.console(new String[] { "-deploy", "-file", ear.getPath(), "-deploymentName", "shop" });
    fixture.writeSettings("admin.password=changed\n");
    fixture.console(new String[] { "-restart", "nightly" });
    String log = fixture.log();
    // Each log line must follow the one before it: "Restarting (nightly)", then the application
    // stopping, then the server and the application starting again.
    int restart = log.indexOf("Restarting (nightly)");
    assertTrue(restart > 0);
    int stopped = log.indexOf("Application shop stopped", restart);
    assertTrue(stopped > restart);
    assertTrue(log.indexOf("10.1.3.1.0 Started", stopped) > stopped);
    assertTrue(log.indexOf("Application shop started", stopped) > stopped);
    assertEquals(Application.STARTED, fixture.server.getApplication("shop").getstate());
    // After the restart the password written before it is the one accepted.
    assertEquals(0, code(fixture, "changed", new String[] { "-application", "shop", "-stop" }));
  }

  @Test
  public void consoleErrorsAndParserResults() throws Exception
  {
    try {
      // A URL that is not ormi is refused before any connection is tried.
      Oc4jAdminConsole.executeCommand(new String[] { "http://localhost:1", "admin", "x", "-restart" });
      fail();
    }
    catch (AdminCommandException e) {
      assertEquals("Missing ormi[s]://<host>:<port>", e.getMessage());
    }
    // Binding and then closing the socket yields a loopback port with nothing listening, so the
    // connect attempt fails with code 2.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    closed.close();
    try {
      Oc4jAdminConsole.executeCommand(new String[] { "ormi://127.0.0.1:" + closed.getLocalPort(),
                                                     "admin", "x", "-restart" });
      fail();
    }
    catch (AdminCommandException e) {
      assertEquals(2, e.getReturnCode());
      assertTrue(e.getMessage().startsWith("Could not connect to the remote server"));
    }
    // Ends the client left by the failed attempt before a server is started.
    RMIClient.getInstance().destroy("no server");

    fixture = new ServerFixture(folder.newFolder(), "");
    // -addUser is accepted with 0, -restart with two values and the unknown -reboot give 10, and
    // -undeploy without a name gives 11.
    assertEquals(0, code(fixture, "welcome1", new String[] { "-application", "x", "-addUser" }));
    assertEquals(10, code(fixture, "welcome1", new String[] { "-restart", "a", "b" }));
    assertEquals(10, code(fixture, "welcome1", new String[] { "-reboot" }));
    assertEquals(11, code(fixture, "welcome1", new String[] { "-undeploy" }));
  }

  @Test
  public void opmnModeLogsInAsAdminWithFormFactorPassword() throws Exception
  {
    fixture = new ServerFixture(folder.newFolder(), "");
    File home = folder.newFolder();
    new File(home, "opmn/conf").mkdirs();
    String[] command = { fixture.url(), "someone", "wrong", "-updateConfig" };
    // These properties put the console into OPMN mode with this home. The given user and password
    // are "someone" and "wrong", so success depends on the password file alone.
    System.setProperty("dorbevel.runningInIAS", "true");
    System.setProperty("dorbevel.home", home.getPath());
    try {
      try {
        Oc4jAdminConsole.executeCommand(command);
        fail();
      }
      catch (AdminCommandException e) {
        // With no opmn/conf/.formfactor file, the console fails with this message.
        assertEquals("Password unavailable for OPMN flag on", e.getMessage());
      }
      FileWriter out = new FileWriter(new File(home, "opmn/conf/.formfactor"));
      out.write("welcome1");
      out.close();
      // Once the file holds welcome1, the same command with the wrong user and password succeeds.
      Oc4jAdminConsole.executeCommand(command);
    }
    finally {
      // Clearing the properties keeps later tests in this JVM out of OPMN mode, even when an
      // assertion above fails.
      System.clearProperty("dorbevel.runningInIAS");
      System.clearProperty("dorbevel.home");
    }
  }
}
