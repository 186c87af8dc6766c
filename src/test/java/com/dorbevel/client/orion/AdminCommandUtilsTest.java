/*
 * Exercises the console's argument and upload helpers directly, without a server. parseInput turns
 * a switch list into a map of typed values or fails with a numbered return code, and -jar loads a
 * file's bytes and base name. uploadFile sends a file to an administrator in chunks between
 * beginUpload and endUpload. The ormi URL checks accept or reject addresses and tell loopback
 * hosts apart.
 */
package com.dorbevel.client.orion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdminCommandUtilsTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Gives parseInput its own resizable list on each call instead of the fixed-size Arrays.asList
   * view.
   */
  private static List args(String[] values)
  {
    return new ArrayList(Arrays.asList(values));
  }

  /**
   * Passes only if parseInput throws AdminCommandException with the expected return code. The
   * value list is the assertion message, so a failure names its case.
   */
  private static void assertCode(int code, String[] values)
  {
    try {
      AdminCommandUtils.parseInput(args(values));
      fail("no exception for " + Arrays.asList(values));
    }
    catch (AdminCommandException e) {
      assertEquals(Arrays.asList(values).toString(), code, e.getReturnCode());
    }
  }

  @Test
  public void parseInputReadsSwitchesIntoTheirTypes() throws Exception
  {
    Map map = AdminCommandUtils.parseInput(args(new String[] {
      "-host", "[ALL]", "-newHost", "", "-oldHost", "db1", "-port", "70000",
      "-secure", "TRUE", "-url", "jdbc:h2:mem:x", "-url", "jdbc:h2:mem:y" }));
    assertEquals("0.0.0.0", map.get("host"));
    assertEquals("0.0.0.0", map.get("newHost"));
    assertEquals("db1", map.get("oldHost"));
    assertEquals(Integer.valueOf(70000), map.get("port"));
    assertEquals("TRUE", map.get("secure"));
    assertEquals("jdbc:h2:mem:y", map.get("url"));
    assertEquals(6, map.size());
  }

  @Test
  public void parseInputErrorCodes()
  {
    // Code 10 is for an unknown switch, one with the wrong case, or one without its leading dash.
    // Code 12 is for a port that is not a number or is negative, and 14 is for "yes" given to
    // -needs-client-auth.
    assertCode(10, new String[] { "-name", "x" });
    assertCode(10, new String[] { "-URL", "x" });
    assertCode(10, new String[] { "url", "x" });
    assertCode(12, new String[] { "-port", "http" });
    assertCode(12, new String[] { "-newPort", "-1" });
    assertCode(14, new String[] { "-needs-client-auth", "yes" });
    // Code 11 is for a switch with no value, including a trailing one after complete pairs. Code
    // 13 is for -jar naming a file that does not exist.
    assertCode(11, new String[] { "-location" });
    assertCode(11, new String[] { "-host", "h", "-port" });
    assertCode(13, new String[] { "-jar", new File(folder.getRoot(), "missing.jar").getPath() });
  }

  @Test
  public void jarSwitchReadsBytesAndBaseName() throws Exception
  {
    File jar = folder.newFile("driver.jar");
    FileOutputStream out = new FileOutputStream(jar);
    out.write(new byte[] { 1, 2, 3 });
    out.close();
    Map map = AdminCommandUtils.parseInput(args(new String[] { "-jar", jar.getPath() }));
    assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[])map.get("jar"));
    assertEquals("driver.jar", map.get("jarName"));
  }

  @Test
  public void uploadFileSendsChunksAndRefusesEmptyFile() throws Exception
  {
    final List calls = new ArrayList();
    // The proxy records each call's method name, with upload followed by its chunk length.
    // beginUpload answers 7 as the upload id, and every other call returns null.
    ApplicationServerAdministrator admin = (ApplicationServerAdministrator)Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class[] { ApplicationServerAdministrator.class },
      new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object[] arguments)
        {
          calls.add(method.getName() + (method.getName().equals("upload")
                                        ? ((byte[])arguments[1]).length : ""));
          return method.getName().equals("beginUpload") ? Integer.valueOf(7) : null;
        }
      });
    try {
      // An empty file is refused before any administrator call, which the zero call count below
      // confirms.
      AdminCommandUtils.uploadFile(admin, folder.newFile("empty.ear"), "empty.ear");
      fail("empty file uploaded");
    }
    catch (AdminCommandException e) {
      assertTrue(e.getMessage().indexOf("should not be empty") >= 0);
    }
    assertEquals(0, calls.size());

    File ear = folder.newFile("app.ear");
    FileOutputStream out = new FileOutputStream(ear);
    // CHUNK_SIZE + 10 bytes split into one full chunk and one 10-byte chunk. uploadFile returns
    // the 7 that beginUpload gave.
    out.write(new byte[UploadFileIterator.CHUNK_SIZE + 10]);
    out.close();
    assertEquals(Integer.valueOf(7), AdminCommandUtils.uploadFile(admin, ear, "app.ear"));
    assertEquals(Arrays.asList(new String[] { "beginUpload", "upload" + UploadFileIterator.CHUNK_SIZE,
                                              "upload10", "endUpload" }), calls);
  }

  @Test
  public void ormiUrlRules()
  {
    assertTrue(AdminCommandUtils.isValidOrmiUrl("ormi://localhost:23791"));
    assertTrue(AdminCommandUtils.isLocalHost("ormi://127.0.0.1:23791/app"));
    assertEquals(false, AdminCommandUtils.isValidOrmiUrl("http://localhost:23791"));
    assertEquals(false, AdminCommandUtils.isValidOrmiUrl("lookup:ormi://localhost:23791"));
    assertEquals(false, AdminCommandUtils.isLocalHost("ormi://no-such-host.invalid:23791"));
  }
}
