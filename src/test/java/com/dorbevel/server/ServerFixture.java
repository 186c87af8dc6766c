package com.dorbevel.server;

import com.dorbevel.client.orion.AdminCommandException;
import com.dorbevel.client.orion.Oc4jAdminConsole;
import com.dorbevel.server.rmi.RMIClient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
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
   * An .ear whose application.xml names a Java module lib.jar holding hello.txt and a web module
   * web.war whose servlet, AJPRequestHandlerTest.Echo, answers every request.
   */
  public static File ear(File file) throws Exception
  {
    String servlet = "<servlet-name>e</servlet-name>";
    Files.write(file.toPath(), zip(new Object[] {
      "META-INF/application.xml",
      "<application><module><java>lib.jar</java></module><module><web><web-uri>web.war</web-uri></web></module></application>",
      "lib.jar", zip(new Object[] { "hello.txt", "hi" }),
      "web.war", zip(new Object[] { "WEB-INF/web.xml", "<web-app><servlet>" + servlet + "<servlet-class>" +
        com.dorbevel.server.http.AJPRequestHandlerTest.Echo.class.getName() + "</servlet-class></servlet><servlet-mapping>" +
        servlet + "<url-pattern>/</url-pattern></servlet-mapping></web-app>" }) }));
    return file;
  }

  /**
   * The reply packets, as text, of the web site's AJP listener (at the port it last logged) to a
   * GET of uri.
   */
  public String get(String uri) throws Exception
  {
    ByteArrayOutputStream packet = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(packet);
    out.writeShort(0x0202);
    String[] strings = { "HTTP/1.1", uri, "127.0.0.1", "localhost", "localhost" };
    for (int i = 0; i < strings.length; i++) {
      out.writeShort(strings[i].length());
      out.writeBytes(strings[i] + "\0");
    }
    out.write(new byte[] { 0, 80, 0, 0, 0, (byte)0xFF });
    String log = log();
    int start = log.lastIndexOf("listening for AJP on port ") + 26;
    Socket socket = new Socket("127.0.0.1", Integer.parseInt(log.substring(start, log.indexOf('\n', start)).trim()));
    out = new DataOutputStream(socket.getOutputStream());
    out.writeShort(0x1234);
    out.writeShort(packet.size());
    packet.writeTo(out);
    DataInputStream in = new DataInputStream(socket.getInputStream());
    StringBuffer reply = new StringBuffer();
    for (byte[] payload = {}; payload.length == 0 || payload[0] != 5; reply.append(new String(payload, "ISO-8859-1"))) {
      in.readShort();
      payload = new byte[in.readUnsignedShort()];
      in.readFully(payload);
    }
    socket.close();
    return reply.toString();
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
