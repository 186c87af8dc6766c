/*
 * Runs the AJP 1.3 request handler end to end. deploy builds a web module in memory from WEB_XML
 * and the nested servlet, filter and listener classes, packs it into shop.ear, starts a server
 * with AJP on a free loopback port, then deploys and binds the ear through the admin console.
 * request then acts as the front web server: it frames a FORWARD_REQUEST, feeds body chunks as the
 * server asks for them and collects the reply packets into a Reply. The nested servlets record
 * what they saw in static fields that the tests read back, and stop closes the shared socket and
 * the server after each test.
 */
package com.dorbevel.server.http;

import com.dorbevel.client.orion.AdminCommandException;
import com.dorbevel.client.orion.Oc4jAdminConsole;
import com.dorbevel.security.MemoryUser;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.util.CollectionLogger;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.MemoryLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Status;
import javax.transaction.Transaction;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A server started in the test with an .ear whose web module (servlets, a filter with a FORWARD
 * dispatcher element, a request listener) is deployed and bound with the console; requests are
 * AJP 1.3 packets sent over loopback, as a web server in front would send them.
 */
public class AJPRequestHandlerTest
{
  /**
   * Holds the config folder, server log, applications dir, ear and keystore; JUnit gives each test
   * a fresh one, so deploy can call newFolder("config") once per test.
   */
  @Rule
  public TemporaryFolder folder= new TemporaryFolder();

  ApplicationServer server;
  /**
   * deploy attaches this to the server's CollectionLogger, and logged() searches its events.
   */
  MemoryLogger      log= new MemoryLogger();
  /**
   * Set by Echo on every request it serves, so it holds the principal of the latest request that
   * reached Echo.
   */
  static Principal  seenPrincipal;
  /**
   * Listener adds 1 when a request starts and 100 when it ends, so 101 means exactly one of each;
   * a test resets it to 0 before counting.
   */
  static int        listenerCalls;
  /**
   * Set by OpenTransaction so the test can check the transaction's status after the container has
   * finished the request.
   */
  static Transaction openTransaction;

  public static class Echo extends HttpServlet
  {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
      seenPrincipal= req.getUserPrincipal();
      int length= 0;
      long sum= 0;
      InputStream in= req.getInputStream();
      // Reads the body byte by byte until -1; read() gives 0..255, so the sum matches a sum of the
      // sent bytes masked with 0xff.
      for (int b= in.read(); b >= 0; b= in.read(), length++)
        sum+= b;
      res.setContentType("text/plain");
      // One space-separated line: method, request URI, servlet path, path info, the q values,
      // remote user, length/sum, cipher suite, and the first certificate's serial; the tests
      // compare this whole line.
      res.getWriter().print(req.getMethod() + " " + req.getRequestURI() + " " + req.getServletPath() + " " + req.getPathInfo()
                            + " " + Arrays.toString(req.getParameterValues("q")) + " " + req.getRemoteUser() + " " + length + "/" + sum
                            + " " + ((AJPHttpServletRequest) req).getCipherSuite() + " " + serial(((AJPHttpServletRequest) req).getCertificate()));
    }

    static Object serial(X509Certificate[] certificates)
    {
      // Null when no certificate attribute came with the request, which prints as "null" in the
      // line.
      return certificates == null ? null : certificates[0].getSerialNumber();
    }
  }

  public static class Dispatch extends HttpServlet
  {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
    {
      String to= req.getParameter("to");
      // Written before dispatching; the tests expect "lost " and " dropped" in the body only for
      // an include, since a forward's reply is Echo's output alone.
      res.getWriter().print("lost ");
      if ("include".equals(req.getParameter("how")))
      {
        req.getRequestDispatcher(to).include(req, res);
        res.getWriter().print(" after " + req.getParameter("q"));
      }
      else
      if ("named".equals(req.getParameter("how")))
        getServletContext().getNamedDispatcher(to).forward(req, res);
      else
        req.getRequestDispatcher(to).forward(req, res);
      res.getWriter().print(" dropped");
    }
  }

  public static class Unavailable extends HttpServlet
  {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException
    {
      // With seconds the exception marks the servlet unavailable for that long, and the reply
      // carries Retry-After; without it the exception is permanent.
      if (req.getParameter("seconds") != null)
        throw new UnavailableException("busy", Integer.parseInt(req.getParameter("seconds")));
      throw new UnavailableException("gone");
    }
  }

  public static class OpenTransaction extends HttpServlet
  {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException
    {
      try
      {
        // Begins a transaction on this thread and returns without ending it, so the test can check
        // that the container rolls it back and logs it.
        ApplicationServer.getInstance().getTransactionManager().begin();
        openTransaction= ApplicationServer.getInstance().getTransactionManager().getTransaction();
      }
      catch (Exception e)
      {
        throw new ServletException(e);
      }
    }
  }

  /**
   * Appends its init parameter to the request's "order" attribute and copies the result into
   * X-Order, so the last filter to run leaves a header listing every filter in order, e.g.
   * "X-Forward X-Last X-Trace".
   */
  public static class Mark implements Filter
  {
    String header;

    public void init(FilterConfig config)
    {
      header= config.getInitParameter("header");
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
    {
      String order= (String) req.getAttribute("order");
      req.setAttribute("order", order= order == null ? header : order + " " + header);
      ((HttpServletResponse) res).setHeader("X-Order", order);
      chain.doFilter(req, res);
    }

    public void destroy()
    {
    }
  }

  public static class Listener implements ServletRequestListener
  {
    public void requestInitialized(ServletRequestEvent e)
    {
      listenerCalls++;
    }

    public void requestDestroyed(ServletRequestEvent e)
    {
      listenerCalls+= 100;
    }
  }

  /**
   * Three Mark filters: mark by url-pattern for FORWARD only, trace by servlet name for REQUEST
   * and FORWARD, last by url-pattern for both. Echo is also the "/" default servlet, so unmatched
   * paths reach it, and *.busy is an extension mapping.
   */
  static final String WEB_XML= "<web-app>"
    + "<listener><listener-class>" + Listener.class.getName() + "</listener-class></listener>"
    + filter("mark", "X-Forward") + filter("trace", "X-Trace") + filter("last", "X-Last")
    + "<filter-mapping><filter-name>mark</filter-name><url-pattern>/echo/*</url-pattern><dispatcher>FORWARD</dispatcher></filter-mapping>"
    + "<filter-mapping><filter-name>trace</filter-name><servlet-name>echo</servlet-name><dispatcher>REQUEST</dispatcher><dispatcher>FORWARD</dispatcher></filter-mapping>"
    + "<filter-mapping><filter-name>last</filter-name><url-pattern>/echo/*</url-pattern><dispatcher>REQUEST</dispatcher><dispatcher>FORWARD</dispatcher></filter-mapping>"
    + servlet("echo", Echo.class) + servlet("dispatch", Dispatch.class) + servlet("unavailable", Unavailable.class)
    + servlet("tx", OpenTransaction.class)
    + "<servlet-mapping><servlet-name>echo</servlet-name><url-pattern>/echo/*</url-pattern></servlet-mapping>"
    + "<servlet-mapping><servlet-name>echo</servlet-name><url-pattern>/</url-pattern></servlet-mapping>"
    + "<servlet-mapping><servlet-name>dispatch</servlet-name><url-pattern>/dispatch</url-pattern></servlet-mapping>"
    + "<servlet-mapping><servlet-name>unavailable</servlet-name><url-pattern>*.busy</url-pattern></servlet-mapping>"
    + "<servlet-mapping><servlet-name>tx</servlet-name><url-pattern>/tx</url-pattern></servlet-mapping>"
    + "<login-config><auth-method>BASIC</auth-method></login-config></web-app>";

  static String filter(String name, String header)
  {
    return "<filter><filter-name>" + name + "</filter-name><filter-class>" + Mark.class.getName() + "</filter-class>"
      + "<init-param><param-name>header</param-name><param-value>" + header + "</param-value></init-param></filter>";
  }

  static String servlet(String name, Class c)
  {
    return "<servlet><servlet-name>" + name + "</servlet-name><servlet-class>" + c.getName() + "</servlet-class></servlet>";
  }

  /**
   * Starts the server with AJP on a free loopback port, deploys shop.ear (web module web.war at
   * /shop) with the console and binds it at the given context root, or, for null, with the deploy
   * command's -bindWebApp at the root application.xml gives.
   */
  void deploy(String contextRoot, String moreSettings) throws Exception
  {
    File config= folder.newFolder("config");
    // Binds port 0 to get a free loopback port and closes the socket so the server can bind that
    // number for AJP.
    ServerSocket free= new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    ajpPort= free.getLocalPort();
    free.close();
    FileWriter settings= new FileWriter(new File(config, "server.properties"));
    String root= folder.getRoot().getPath().replace('\\', '/');
    // ormi.port=0 lets the server choose its ORMI port; console reads the chosen port back from
    // the running RMI server.
    settings.write("ormi.address=127.0.0.1\normi.port=0\nadmin.user=admin\nadmin.password=welcome1\nlog.file=" + root
                   + "/server.log\napplications.dir=" + root + "/apps\najp.address=127.0.0.1\najp.port=" + ajpPort + "\n" + moreSettings);
    settings.close();
    server= new ApplicationServer(config);
    // After start, the MemoryLogger is added to the server's logger, which the cast takes to be a
    // CollectionLogger.
    server.start();
    ((CollectionLogger) server.getLogger()).addLogger(log);

    ByteArrayOutputStream war= new ByteArrayOutputStream();
    ZipOutputStream zip= new ZipOutputStream(war);
    add(zip, "WEB-INF/web.xml", WEB_XML.getBytes());
    // Each class file is read from the test class path as a resource and stored under
    // WEB-INF/classes at its package path.
    Class[] classes= { Echo.class, Dispatch.class, Unavailable.class, OpenTransaction.class, Mark.class, Listener.class };
    for (int i= 0; i < classes.length; i++)
    {
      String path= classes[i].getName().replace('.', '/') + ".class";
      add(zip, "WEB-INF/classes/" + path, readAll(getClass().getClassLoader().getResourceAsStream(path)));
    }
    zip.close();
    File ear= new File(folder.getRoot(), "shop.ear");
    zip= new ZipOutputStream(new FileOutputStream(ear));
    // application.xml gives /shop as the context root, which a null contextRoot keeps.
    add(zip, "META-INF/application.xml", "<application><module><web><web-uri>web.war</web-uri><context-root>/shop</context-root></web></module></application>".getBytes());
    add(zip, "web.war", war.toByteArray());
    zip.close();
    // For null, deploy binds in the same command at /shop; otherwise it deploys and then binds in
    // a second command at the given root.
    if (contextRoot == null)
      console(new String[] { "-deploy", "-file", ear.getPath(), "-deploymentName", "shop", "-bindWebApp", "default-web-site" });
    else
    {
      console(new String[] { "-deploy", "-file", ear.getPath(), "-deploymentName", "shop" });
      console(new String[] { "-bindWebApp", "shop", "web", "default-web-site", contextRoot });
    }
  }

  void console(String[] command) throws AdminCommandException
  {
    String[] args= new String[command.length + 3];
    // The ORMI URL, user and password match the settings deploy wrote, and they come before the
    // command's own arguments.
    args[0]= "ormi://127.0.0.1:" + server.getLocalRmiServer().getConfig().getPort();
    args[1]= "admin";
    args[2]= "welcome1";
    System.arraycopy(command, 0, args, 3, command.length);
    Oc4jAdminConsole.executeCommand(args);
  }

  static void add(ZipOutputStream zip, String name, byte[] data) throws IOException
  {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(data);
    zip.closeEntry();
  }

  static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out= new ByteArrayOutputStream();
    for (int b= in.read(); b >= 0; b= in.read())
      out.write(b);
    in.close();
    return out.toByteArray();
  }

  @After
  public void stop() throws IOException
  {
    // The socket is closed before the server stops, because request keeps one connection open
    // across all the requests of a test.
    if (socket != null)
      socket.close();
    if (server != null)
      server.stop(true, "test done");
  }

  // The AJP client ---------------------------------------------------------------

  Socket socket;
  /**
   * The port deploy wrote as ajp.port, which request connects to.
   */
  int    ajpPort;
  /** Bytes the Content-Length counts beyond the body; the body then ends with a zero-length chunk. */
  int    unsent;

  /**
   * Status and headers come from SEND_HEADERS, and body is the UTF-8 text of all SEND_BODY_CHUNK
   * packets joined.
   */
  static class Reply
  {
    int    status;
    Map    headers= new HashMap();
    String body= "";
  }

  /**
   * An AJP string: two-byte big-endian length, the bytes, then a terminating 0. The length counts
   * chars, so it equals the byte count only for the ASCII text the tests send.
   */
  static void string(ByteArrayOutputStream packet, String text)
  {
    packet.write(text.length() >> 8);
    packet.write(text.length());
    packet.write(text.getBytes(), 0, text.length());
    packet.write(0);
  }

  /**
   * A client-to-server packet: magic 0x12 0x34 and a two-byte length, e.g. a 5002-byte payload
   * gives 0x13 0x8A.
   */
  static void frame(OutputStream out, byte[] payload) throws IOException
  {
    out.write(new byte[] { 0x12, 0x34, (byte) (payload.length >> 8), (byte) payload.length });
    out.write(payload);
  }

  /**
   * Sends a FORWARD_REQUEST (method 2 GET or 4 POST) with a Host header as the coded 0xA00B and the
   * attributes (code, value; 0x0A takes name=value), then the body in chunks of chunkSize, each one
   * after the first when the server asks with GET_BODY_CHUNK; gives the reply.
   */
  Reply request(int method, String uri, byte[] body, int chunkSize, String[] attributes) throws Exception
  {
    // The connection is opened once and reused, which lets tests check that it still serves the
    // next request.
    if (socket == null)
      socket= new Socket("127.0.0.1", ajpPort);
    ByteArrayOutputStream p= new ByteArrayOutputStream();
    // Packet type 2 is FORWARD_REQUEST; the next byte is the method code.
    p.write(2);
    p.write(method);
    string(p, "HTTP/1.1");
    string(p, uri);
    // Remote address, remote host and server name, in the order the AJP forward request lists
    // them.
    string(p, "10.0.0.5");
    string(p, "client.example");
    string(p, "www.example");
    // Server port 80 as two bytes, then is_ssl false.
    p.write(0);
    p.write(80);
    p.write(0);
    p.write(0);
    // The low byte of the two-byte header count: 1 for Host alone, 2 when Content-Length follows.
    p.write(body == null ? 1 : 2);
    p.write(0xA0);
    p.write(0x0B);
    string(p, "www.example");
    if (body != null)
    {
      string(p, "Content-Length");
      // Content-Length counts unsent extra bytes that never come, e.g. a 4-byte body with unsent
      // 10 declares 14.
      string(p, String.valueOf(body.length + unsent));
    }
    // Attributes come as code/value pairs. Code 10 writes a name and a value split at the first
    // '=', so "unparsed_uri=/x" becomes unparsed_uri and /x. Other codes write the whole value.
    for (int i= 0; i < attributes.length; i+= 2)
    {
      p.write(Integer.parseInt(attributes[i]));
      int eq= attributes[i + 1].indexOf('=');
      if (attributes[i].equals("10"))
        string(p, attributes[i + 1].substring(0, eq));
      string(p, attributes[i].equals("10") ? attributes[i + 1].substring(eq + 1) : attributes[i + 1]);
    }
    // 0xFF ends the attribute list.
    p.write(0xFF);
    OutputStream out= socket.getOutputStream();
    frame(out, p.toByteArray());
    int sent= 0;
    if (body != null)
      sent= sendChunk(out, body, sent, chunkSize);
    DataInputStream in= new DataInputStream(socket.getInputStream());
    Reply reply= new Reply();
    ByteArrayOutputStream content= new ByteArrayOutputStream();
    for (;;)
    {
      // Every server-to-client packet starts with 'A' 'B' and a two-byte length.
      assertEquals('A', in.read());
      assertEquals('B', in.read());
      byte[] payload= new byte[in.readUnsignedShort()];
      in.readFully(payload);
      DataInputStream packet= new DataInputStream(new java.io.ByteArrayInputStream(payload));
      int type= packet.read();
      if (type == 4)
      {
        // SEND_HEADERS: status code, then a status message this client skips, then a count of
        // name/value pairs.
        reply.status= packet.readUnsignedShort();
        readString(packet);
        for (int n= packet.readUnsignedShort(); n > 0; n--)
          reply.headers.put(readString(packet), readString(packet));
      }
      else
      if (type == 3)
      {
        // SEND_BODY_CHUNK: two-byte length then data, appended to the reply body.
        byte[] chunk= new byte[packet.readUnsignedShort()];
        packet.readFully(chunk);
        content.write(chunk);
      }
      else
      if (type == 6)
      {
        // GET_BODY_CHUNK must ask for exactly MAX_READ_SIZE; the answer is the next chunk, which
        // may be empty.
        assertEquals(AJPBodyInputStream.MAX_READ_SIZE, packet.readUnsignedShort());
        sent= sendChunk(out, body, sent, chunkSize);
      }
      else
      {
        // Any other packet must be END_RESPONSE, which ends this reply; the rest of its payload is
        // not read.
        assertEquals(5, type);
        reply.body= content.toString("UTF-8");
        return reply;
      }
    }
  }

  static int sendChunk(OutputStream out, byte[] body, int sent, int chunkSize) throws IOException
  {
    // Once the whole body is sent, n is 0 and an empty chunk goes out, ending the body. For 20000
    // bytes in 5000-byte chunks, sent goes 5000, 10000, 15000, 20000 across request and three
    // GET_BODY_CHUNK answers.
    int n= Math.min(chunkSize, body.length - sent);
    byte[] chunk= new byte[n + 2];
    chunk[0]= (byte) (n >> 8);
    chunk[1]= (byte) n;
    System.arraycopy(body, sent, chunk, 2, n);
    frame(out, chunk);
    return sent + n;
  }

  static String readString(DataInputStream in) throws IOException
  {
    byte[] bytes= new byte[in.readUnsignedShort()];
    in.readFully(bytes);
    // Skips the terminating 0 after the string bytes.
    in.read();
    return new String(bytes, "UTF-8");
  }

  /**
   * Attribute list for requests that carry none.
   */
  static final String[] NONE= {};

  // The tests ----------------------------------------------------------------

  /**
   * A self-signed certificate made with the JDK's keytool, in PEM form as a web server sends it.
   */
  X509Certificate certificate() throws Exception
  {
    File keystore= new File(folder.getRoot(), "client.p12");
    // keytool makes an RSA key pair and certificate for CN=client in a new keystore; its output is
    // drained before waitFor, so the process cannot stall on a full pipe.
    Process keytool= new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
      "-keystore", keystore.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-alias", "client", "-dname", "CN=client")
      .redirectErrorStream(true).start();
    readAll(keytool.getInputStream());
    assertEquals(0, keytool.waitFor());
    return (X509Certificate) KeyStore.getInstance(keystore, "secret".toCharArray()).getCertificate("client");
  }

  @Test
  public void getPostRemoteUserAndSslOnOneConnection() throws Exception
  {
    deploy("/store", "");
    X509Certificate certificate= certificate();
    // The DER bytes in MIME Base64 between PEM markers, sent as the certificate attribute (code
    // 7).
    String pem= "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    listenerCalls= 0;
    // Codes: 5 query string, 8 cipher suite, 7 certificate.
    Reply reply= request(2, "/store/echo/a", null, 0, new String[] { "5", "q=1", "8", "TLS_AES_128_GCM_SHA256", "7", pem });
    assertEquals(200, reply.status);
    assertEquals("text/plain", reply.headers.get("Content-Type"));
    // Path info is /a after servlet path /echo in the context bound at /store; with no remote
    // user, Echo prints null.
    assertEquals("GET /store/echo/a /echo /a [1] null 0/0 TLS_AES_128_GCM_SHA256 " + certificate.getSerialNumber(), reply.body);
    assertEquals(101, listenerCalls);

    byte[] body= new byte[20000];
    long sum= 0;
    for (int i= 0; i < body.length; i++)
      sum+= (body[i]= (byte) (i * 7)) & 0xff;
    // Code 3 passes a remote user; the body is sent in four 5000-byte chunks.
    reply= request(4, "/store/echo", body, 5000, new String[] { "3", "admin" });
    assertEquals("POST /store/echo /echo null null admin 20000/" + sum + " null null", reply.body);
    // The principal must be the same object the user manager returns for admin.
    assertSame(server.getDefaultApplication().getUserManager().getUser("admin"), seenPrincipal);

    // a body that ends before its Content-Length: the servlet reads what came, and the connection
    // serves the next request
    unsent= 10;
    // Only 4 bytes come out of 14 declared: 1+2+3+4 gives "4/10", and the empty closing chunk ends
    // the body.
    reply= request(4, "/store/echo", new byte[] { 1, 2, 3, 4 }, 4, NONE);
    assertEquals("POST /store/echo /echo null null null 4/10 null null", reply.body);

    reply= request(2, "/store/other/x", null, 0, new String[] { "3", "bob" });
    // No mapping matches /other/x, so the "/" mapping serves it, with servlet path /other/x and no
    // path info.
    assertEquals("GET /store/other/x /other/x null null bob 0/0 null null", reply.body);
    // bob does not need to match a configured user: the test still expects a MemoryUser principal.
    assertTrue(seenPrincipal instanceof MemoryUser);
    // The module is bound at /store, so /shop has no application.
    assertEquals(404, request(2, "/shop/echo", null, 0, NONE).status);
  }

  @Test
  public void forwardIncludeNamedAndFilterChain() throws Exception
  {
    // A null root makes deploy bind at /shop from application.xml; dms.enabled is an extra server
    // setting.
    deploy(null, "dms.enabled=true\n");
    // url-pattern filter mappings run first, then servlet-name ones
    Reply reply= request(2, "/shop/echo/x", null, 0, NONE);
    // A direct request skips mark, which is FORWARD only; last (url-pattern) runs before trace
    // (servlet name).
    assertEquals("X-Last X-Trace", reply.headers.get("X-Order"));

    // the forward's parameters come first, the request's own follow
    reply= request(2, "/shop/dispatch", null, 0, new String[] { "5", "to=/echo/y?q=2&q=1" });
    // The forward's query q=2&q=1 comes before the request's own to parameter, and the URI becomes
    // the forward target's.
    assertEquals("GET /shop/echo/y /echo /y [2, 1] null 0/0 null null", reply.body);
    assertEquals("X-Forward X-Last X-Trace", reply.headers.get("X-Order"));
    // The reply names the forward target as its Content-Location.
    assertEquals("/shop/echo/y", reply.headers.get("Content-Location"));
    // A relative target is resolved against the directory of /dispatch, giving /shop/echo/rel.
    reply= request(2, "/shop/dispatch", null, 0, new String[] { "5", "to=echo/rel&q=1" });
    assertEquals("GET /shop/echo/rel /echo /rel [1] null 0/0 null null", reply.body);

    // the include's parameters hold while it runs
    reply= request(2, "/shop/dispatch", null, 0, new String[] { "5", "to=echo/z?q=2&how=include&q=1" });
    // An include keeps the request URI and servlet path of dispatch; q is [2, 1] inside the
    // include and back to 1 after it.
    assertEquals("lost GET /shop/dispatch /dispatch null [2, 1] null 0/0 null null after 1 dropped", reply.body);
    // The mappings list no INCLUDE dispatcher, so no Mark filter sets X-Order.
    assertNull(reply.headers.get("X-Order"));

    reply= request(2, "/shop/dispatch", null, 0, new String[] { "5", "to=echo&how=named" });
    // A named forward keeps the dispatching request's URI and servlet path, and the forward query
    // does not apply.
    assertEquals("GET /shop/dispatch /dispatch null null null 0/0 null null", reply.body);

    // the servlet path of a forward is cleaned of "/../"
    reply= request(2, "/shop/dispatch", null, 0, new String[] { "5", "to=/a/../b" });
    // The request URI keeps "/a/../b" as given, while the servlet path is /b.
    assertEquals("GET /shop/a/../b /b null null null 0/0 null null", reply.body);
    reply= request(2, "/shop/dispatch", null, 0, new String[] { "5", "to=/../b" });
    assertEquals("GET /shop/../b /b null null null 0/0 null null", reply.body);
  }

  @Test
  public void unavailableServletAndOpenTransaction() throws Exception
  {
    deploy("/shop", "");
    // The first request marks the servlet unavailable for 30 seconds.
    Reply reply= request(2, "/shop/x.busy", null, 0, new String[] { "5", "seconds=30" });
    assertEquals(503, reply.status);
    assertEquals("30", reply.headers.get("Retry-After"));
    reply= request(2, "/shop/x.busy", null, 0, NONE);
    assertEquals(503, reply.status);
    // Within those 30 seconds the reply stays 503 and its body still names the "busy" message.
    assertTrue(reply.body.contains("busy"));

    // restarted, the application's web module is built again with new servlets
    console(new String[] { "-application", "shop", "-restart" });
    // After the restart, the request without seconds throws the permanent exception and gets 404,
    // and a second request stays 404.
    assertEquals(404, request(2, "/shop/x.busy", null, 0, NONE).status);
    reply= request(2, "/shop/x.busy", null, 0, NONE);
    assertEquals(404, reply.status);
    assertNull(reply.headers.get("Retry-After"));

    assertEquals(200, request(2, "/shop/tx", null, 0, NONE).status);
    // The servlet returned with the transaction open; the container must roll it back, log both
    // lines and leave no transaction on the thread.
    assertEquals(Status.STATUS_ROLLEDBACK, openTransaction.getStatus());
    assertTrue(logged("web: Servlet has not completed its transaction: tx"));
    assertTrue(logged("web: Transaction rolled back by system"));
    assertNull(ApplicationServer.getInstance().getTransactionManager().getTransaction());
  }

  boolean logged(String message)
  {
    // Skips the first 18 characters of each event's text and checks whether the rest starts with
    // the message.
    LogEvent[] events= log.getEvents();
    for (int i= 0; i < events.length; i++)
      if (events[i].toString().substring(18).startsWith(message))
        return true;
    return false;
  }

  @Test
  public void unparsedUriAndOversizedChunk() throws Exception
  {
    deploy("/shop", "");
    // Set only around the two requests that use the unparsed URI, and cleared in finally so later
    // tests do not see it.
    System.setProperty("http.ajp.useUnparsedUri", "true");
    try
    {
      Reply reply= request(2, "/shop/echo/a b", null, 0, new String[] { "10", "unparsed_uri=/shop/echo/a%20b" });
      // The request URI is the raw unparsed form, while path info is decoded as "/a b".
      assertEquals("GET /shop/echo/a%20b /echo /a b null null 0/0 null null", reply.body);
      reply= request(2, "/shop/dispatch", null, 0, new String[] { "5", "to=/echo/c", "10", "unparsed_uri=/shop/dis%70atch" });
      // The escaped unparsed URI still maps to the dispatch servlet, which forwards to /echo/c.
      assertEquals("GET /shop/echo/c /echo /c null null 0/0 null null", reply.body);
    }
    finally
    {
      System.clearProperty("http.ajp.useUnparsedUri");
    }
    // a body chunk larger than MAX_READ_SIZE fails the request, and the connection is closed
    Reply reply= request(4, "/shop/echo", new byte[AJPBodyInputStream.MAX_READ_SIZE + 1], AJPBodyInputStream.MAX_READ_SIZE + 1, NONE);
    // A single chunk one byte over MAX_READ_SIZE makes the request fail with 500 and logs an
    // error.
    assertEquals(500, reply.status);
    assertTrue(logged("Error serving /shop/echo"));
    // -1 shows the server closed the connection after the failed request.
    assertEquals(-1, socket.getInputStream().read());
  }

  @Test
  public void bindWebAppAndItsErrors() throws Exception
  {
    deploy("/", "");
    // Bound at "/", the module serves /echo with no context prefix.
    assertEquals(200, request(2, "/echo", null, 0, NONE).status);
    // Each row gives application, module, site, and the text the error must contain.
    String[][] wrong= { { "nosuch", "web", "default-web-site", "No such application: nosuch" },
                        { "shop", "nosuch", "default-web-site", "Application shop has no web module nosuch" },
                        { "shop", "web", "nosuch", "No such web site: nosuch" } };
    for (int i= 0; i < wrong.length; i++)
    {
      try
      {
        console(new String[] { "-bindWebApp", wrong[i][0], wrong[i][1], wrong[i][2], "/x" });
        fail();
      }
      catch (AdminCommandException e)
      {
        // The command must fail with that message and a nonzero return code; if it does not,
        // fail() ends the test.
        assertTrue(e.getMessage(), e.getMessage().contains(wrong[i][3]));
        assertTrue(e.getReturnCode() != 0);
      }
    }
  }
}
