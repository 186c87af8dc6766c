package com.dorbevel.server;

import com.dorbevel.client.orion.AdminCommandException;
import com.dorbevel.client.orion.Oc4jAdminConsole;
import com.dorbevel.server.rmi.RMIClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A server started by a test from its own config folder, with ORMI on a free loopback port, and
 * the console run in the test's process against it.
 */
public class ServerFixture
{
  public final File home;
  public final ApplicationServer server;

  public ServerFixture(File home, String settings) throws Exception
  {
    this.home = home;
    writeSettings("admin.password=welcome1\n" + settings);
    server = new ApplicationServer(new File(home, "config"));
    server.start();
  }

  public void writeSettings(String settings) throws Exception
  {
    File config = new File(home, "config");
    config.mkdirs();
    FileWriter out = new FileWriter(new File(config, "server.properties"));
    out.write("ormi.address=127.0.0.1\normi.port=0\nadmin.user=admin\nlog.file=log/server.log\n" +
              settings);
    out.close();
  }

  public String url()
  {
    return "ormi://127.0.0.1:" + server.getLocalRmiServer().getSocket().getLocalPort();
  }

  public void console(String password, String[] command) throws AdminCommandException
  {
    String[] args = new String[command.length + 3];
    args[0] = url();
    args[1] = "admin";
    args[2] = password;
    System.arraycopy(command, 0, args, 3, command.length);
    Oc4jAdminConsole.executeCommand(args);
  }

  public void console(String[] command) throws AdminCommandException
  {
    console("welcome1", command);
  }

  public String log() throws Exception
  {
    return new String(Files.readAllBytes(new File(home, "log/server.log").toPath()));
  }

  /**
   * The bytes of a zip archive of the given name and content pairs; a content is a String or a
   * byte[].
   */
  public static byte[] zip(Object[] entries) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream out = new ZipOutputStream(bytes);
    for (int i = 0; i < entries.length; i += 2) {
      out.putNextEntry(new ZipEntry((String)entries[i]));
      out.write(entries[i + 1] instanceof String ? ((String)entries[i + 1]).getBytes("UTF-8")
                                                 : (byte[])entries[i + 1]);
      out.closeEntry();
    }
    out.close();
    return bytes.toByteArray();
  }

  /**
   * An .ear whose application.xml names a Java module lib.jar holding hello.txt.
   */
  public static File ear(File file) throws Exception
  {
    Files.write(file.toPath(), zip(new Object[] {
      "META-INF/application.xml",
      "<application><module><java>lib.jar</java></module></application>",
      "lib.jar", zip(new Object[] { "hello.txt", "hi" }) }));
    return file;
  }

  /**
   * Stops the server if it still runs, and ends the process's ORMI client.
   */
  public void stop()
  {
    server.stop(true, "test done");
    RMIClient.getInstance().destroy("test done");
  }
}
