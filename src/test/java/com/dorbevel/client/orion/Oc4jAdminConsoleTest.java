/*
 * Starts the console's main class in a separate JVM on this test's classpath, so that its exit
 * code and combined output can be checked as a user would see them.
 */
package com.dorbevel.client.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class Oc4jAdminConsoleTest
{
  /**
   * The console's help path as a user runs it: no arguments or -help print the usage text and
   * exit with 9.
   */
  @Test
  public void helpPrintsUsageAndExitsWith9() throws Exception
  {
    String[][] calls = { {}, { "-help" } };
    for (int i = 0; i < calls.length; i++) {
      List command = new ArrayList();
      command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
      command.add("-cp");
      command.add(System.getProperty("java.class.path"));
      command.add(Oc4jAdminConsole.class.getName());
      command.addAll(Arrays.asList(calls[i]));
      // Merging stderr into stdout lets the comparison hold whichever stream the usage text goes
      // to.
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      InputStream in = process.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // The output is drained to end of stream before waitFor, so the child cannot block on a full
      // pipe.
      for (int n; (n = in.read(buffer)) > 0; )
        out.write(buffer, 0, n);
      // The exact usage text plus one line separator must be the only output for both argument
      // lists.
      assertEquals(9, process.waitFor());
      assertEquals(AdminCommandUsage.getUsage() + System.getProperty("line.separator"),
                   out.toString());
    }
    assertTrue(AdminCommandUsage.getUsage().startsWith("Usage: \njava -jar admin.jar [-help]"));
  }
}
