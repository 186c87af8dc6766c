/*
 * Runs five small demonstrations one after another, and each prints what it sees: message bundles
 * looked up by locale, a JNDI Reference resolved through a proxy Context, a CMR collection
 * subclass that loads, changes and persists entries, an internal persistence manager that writes,
 * reads, refreshes and deletes an object, and timers. main makes one temporary directory that
 * persistence and timers both write into. The timers step starts a whole server by firing a Java
 * class timer on a second thread, and it waits until that server's default application has
 * started. Only then does it deploy an archive that clockEar compiles and packages, and fire a
 * bean timer against it.
 */
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationConfig;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.BeanBinding;
import com.dorbevel.server.ejb.ChangedValue;
import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.DorbevelEntityContext;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.ORCollection;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;
import javax.tools.ToolProvider;

import oracle.ias.container.persistence.InternalPM;
import oracle.ias.container.persistence.InternalPMManager;
import oracle.ias.container.scheduler.TimerTask;
import oracle.ias.container.timer.Timer;
import oracle.ias.container.timer.TimerEntry;
import oracle.ias.container.timer.TimerEvent;
import oracle.ias.container.timer.TimerService;

/**
 * The server's parts whose callers live outside it, used as those callers do. Run from the
 * project folder after the build:
 *   java -cp target/admin.jar examples/LibraryExample.java
 */
public class LibraryExample {

  public static void main(String[] args) throws Exception {
    // A new directory on each run holds sessions.xml, the server config, the bean source, its
    // classes and the archives; nothing here deletes it afterwards.
    File home = Files.createTempDirectory("library-example").toFile();
    bundles();
    beanBinding();
    orCollection();
    persistence(home);
    timers(home);
  }

  /** Log message bundles, looked up for their locale and formatted with arguments. */
  static void bundles() {
    // ResourceBundle falls back to the default locale and then to the base bundle when no Swedish
    // one exists, and printing the class name shows which bundle answered.
    ResourceBundle sv = ResourceBundle.getBundle("com.dorbevel.server.http.HttpMessageBundle", new Locale("sv"));
    // MessageFormat fills the message's placeholders from the one-element argument array.
    System.out.println("Bundle " + sv.getClass().getName() + ": "
        + MessageFormat.format(sv.getString("J2EE HTTP-00015"), new Object[] { "shop" }));
    ResourceBundle de = ResourceBundle.getBundle("oracle.sysman.ias.studio.j2ee.msg.userdefined.admin.ManagementErr", Locale.GERMAN);
    System.out.println("Bundle " + de.getClass().getName() + ": "
        + MessageFormat.format(de.getString("OPERATION_EXEC_FAILED_WITH_MSG"), new Object[] { "timeout" }));
  }

  /** The caller's EJB home: each create() gives a new bean. */
  public static class CounterHome {
    /**
     * Starts at 0; the prefix increment makes the first bean number 1.
     */
    int created;

    public Object create() {
      // First call gives "counter bean 1", the second "counter bean 2".
      return "counter bean " + (++created);
    }
  }

  /**
   * A bean binding resolved twice, as a JNDI context resolves a Reference: each time a new bean
   * from the home bound at its location.
   */
  static void beanBinding() throws Exception {
    final CounterHome home = new CounterHome();
    // The proxy answers only lookup("ejb/Counter"), matching a String or a Name through
    // String.valueOf; every other call throws NamingException, and for methods with no arguments
    // (args is null) the method name goes into the message.
    Context context = (Context)Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) throws NamingException {
            if (method.getName().equals("lookup") && "ejb/Counter".equals(String.valueOf(args[0])))
              return home;
            throw new NamingException("Not bound: " + (args == null ? method.getName() : args[0]));
          }
        });
    Reference ref = BeanBinding.createBinding("ejb/Counter", null);
    // The same Reference is resolved twice against the same context, so the home's counter shows
    // whether each resolution made its own bean.
    System.out.println("BeanBinding: " + NamingManager.getObjectInstance(ref, null, context, null)
        + ", then " + NamingManager.getObjectInstance(ref, null, context, null));
  }

  /** An order line entity bean's object, known by its primary key. */
  public static class Line extends EntityEJBObject {
    Line(int id) {
      // The id is boxed into an Integer and passed to the superclass as the primary key, which
      // toString prints.
      super(Integer.valueOf(id));
    }

    public String toString() {
      return "line " + primaryKey;
    }
  }

  /** An order's lines, a CMR collection as generated CMP code subclasses it. */
  public static class OrderLines extends ORCollection {
    /**
     * Must be set before anything calls getObjects, which clones it and so fails on null.
     */
    Object[] stored;

    public Object[] getObjects() {
      // A copy, so a caller that changes the returned array does not change stored.
      return stored.clone();
    }

    /**
     * Empty body, so every scope check passes.
     */
    public void checkScope() {
    }

    public boolean isImmutable() {
      return false;
    }

    /** Prints the changes it would write, then keeps the live entries. */
    public void persist(DataSourceConnection connection) {
      // Scans the inherited objects array: a ChangedValue with a null newValue prints as a delete
      // of its oldValue, any other ChangedValue prints as an insert of its newValue, and plain
      // entries print nothing.
      for (int i = 0; i < objects.length; i++) {
        if (objects[i] instanceof ChangedValue) {
          ChangedValue change = (ChangedValue)objects[i];
          System.out.println("ORCollection: persist " + (change.newValue == null ? "delete " + change.oldValue
                                                                                  : "insert " + change.newValue));
        }
      }
      // Comes after the loop, so every pending change is printed before clearRemoved runs.
      clearRemoved();
    }

    public void deleteEntries(DataSourceConnection connection) {
      // Clears first, so that persist then reports whatever changes clear(false) leaves in
      // objects.
      clear(false);
      persist(connection);
    }
  }

  static void orCollection() {
    OrderLines lines = new OrderLines();
    // Two lines with keys 1 and 2 form the stored state that setToLoaded starts from.
    lines.stored = new Object[] { new Line(1), new Line(2) };
    // Builds the chain from package to descriptor to home to entity context that the collection is
    // given.
    lines.context = new DorbevelEntityContext(new EntityEJBHome(new EntityBeanDescriptor(new EJBPackage("shop.jar", "2.1"))));
    lines.context.setSqlExecuted(true);
    // stored and context are both set before this call and before size, because getObjects reads
    // stored.
    lines.setToLoaded();
    System.out.println("ORCollection: loaded " + lines.size() + " lines");
    lines.add(new Line(3));
    // Removes by a new object with key 2, not by the instance that was loaded.
    lines.remove(new Line(2));
    System.out.println("ORCollection: " + lines.getReplacement() + ", contains line 1: " + lines.contains(new Line(1))
        + ", dirty: " + lines.isDirty());
    // A null connection is enough, because this persist never uses its connection.
    lines.persist(null);
    System.out.println("ORCollection: after persist " + lines.getReplacement());
  }

  /** A domain object of the caller; "id" is its primary key. */
  public static class Order {
    Long id;
    String item;
  }

  /** An application's internal persistence manager over a session of a sessions file. */
  static void persistence(File home) throws Exception {
    File sessions = new File(home, "sessions.xml");
    // One session named "shop-pm" with an event listener and a login data source; initSession asks
    // for this session by the same name.
    write(sessions, "<sessions><session><name>shop-pm</name>"
        + "<event-listener-classes><event-listener-class>oracle.ias.container.persistence.InternalPMSessionEventAdapter"
        + "</event-listener-class></event-listener-classes>"
        + "<login><datasource>jdbc/DefaultDS</datasource></login></session></sessions>");
    // the manager finds the application through the calling thread's context container
    Application shop = new Application(null, new ApplicationConfig("shop", null, null), null);
    ThreadState.getCurrentState().contextContainer = shop;
    // The thread's context container was set just before, because the manager finds the
    // application through it.
    InternalPM pm = InternalPMManager.getInstance().getNonTransactionalPM(shop);
    pm.initSession(sessions.getPath(), "shop-pm", "jdbc/ShopDS");

    Order order = new Order();
    order.id = Long.valueOf(1);
    order.item = "book";
    pm.writeObject(order);
    System.out.println("InternalPM " + pm.getSessionName() + ": order 1 written, read by id: "
        + ((Order)pm.selectById(Order.class, Long.valueOf(1))).item);
    order.item = "pen";
    // The item was changed to "pen" but not written, so the printout shows whether refresh brought
    // back the stored "book".
    System.out.println("InternalPM: unsaved change refreshed away: " + ((Order)pm.refreshObject(order)).item);
    pm.deleteObject(order);
    // Prints whatever selectById returns once the row is gone.
    System.out.println("InternalPM: after delete, read by id: " + pm.selectById(Order.class, Long.valueOf(1)));
    pm.destroy();
    // Runs after destroy, so the shop application is no longer the thread's state when timers runs
    // on this same thread.
    ThreadState.getCurrentState().reset();
  }

  /**
   * A Java class timer whose class is the server's own start (its main), then a one-time bean
   * timer of an application deployed on that server.
   */
  static void timers(File home) throws Exception {
    File config = new File(home, "config");
    config.mkdirs();
    // The server started below reads its settings from this config directory.
    write(new File(config, "server.properties"),
        "ormi.address=127.0.0.1\normi.port=0\nadmin.password=welcome1\nlog.file=log/server.log\n");
    final TimerEvent start = new TimerEvent(new Timer(new TimerEntry("start", ApplicationServer.class.getName(),
        new String[] { config.getPath() }, 0)));
    // The task is initialised before the event fires.
    new TimerTask(start).init();
    // Fired on its own thread, so this thread is free to poll for the server.
    new Thread(new Runnable() {
        public void run() {
          start.fire();
        }
      }).start();
    // Polls every 50 ms until an instance exists, has a default application, and that application
    // is STARTED; the null checks come first so that no call is made on a missing instance. There
    // is no time limit.
    while (ApplicationServer.getInstance() == null || ApplicationServer.getInstance().getDefaultApplication() == null
           || ApplicationServer.getInstance().getDefaultApplication().getstate() != Application.STARTED) {
      Thread.sleep(50);
    }
    ApplicationServer server = ApplicationServer.getInstance();
    System.out.println("Java timer: ApplicationServer.main ran, the server is alive: " + server.isAlive());

    // The deployment name "clock" is the first part of the bean timer's target below.
    server.deploy(clockEar(home), false, "clock", null, null, null);
    TimerService service = TimerService.instance();
    // The target joins the application, module and bean as "clock|clock.jar|ClockBean", the same
    // names that deploy and clockEar use.
    Timer nightly = new Timer(new TimerEntry("nightly", "clock|clock.jar|ClockBean", null, 0),
        BeanDescriptor.STATELESS_SESSION, null);
    service.addTimer(nightly);
    TimerEvent expiry = new TimerEvent(nightly);
    new TimerTask(expiry).init();
    // Fired on this thread, so both checks below run after the timeout method.
    expiry.fire();
    System.out.println("Bean timer: one-time timer removed: " + (service.getTimer("nightly") == null)
        + ", its stored entry removed: " + !new File(home, "persistence/timers/nightly.timer").exists());
    server.stop(false, "example done");
  }

  /** An application with one EJB module holding a stateless bean with a timeout method. */
  static File clockEar(File home) throws IOException {
    // The path matches the source's package, example.
    File source = new File(home, "src/example/ClockBean.java");
    source.getParentFile().mkdirs();
    write(source, "package example;\n"
        + "public class ClockBean {\n"
        + "  public void expire(oracle.ias.container.timer.Timer timer) {\n"
        + "    System.out.println(\"Bean timer: ClockBean.expire ran for timer \" + timer.getTimerEntry().getId()\n"
        + "        + \" in \" + com.dorbevel.server.ThreadState.getCurrentState().getContextContainer());\n"
        + "  }\n"
        + "}\n");
    File classes = new File(home, "classes");
    classes.mkdirs();
    // Compiles against the running class path so that Timer and ThreadState resolve in the bean;
    // the compiler's result is not checked, so a failed compile only shows when the class file is
    // read below.
    ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
        "-d", classes.getPath(), source.getPath());
    File jar = new File(home, "clock.jar");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    add(out, "example/ClockBean.class", Files.readAllBytes(new File(classes, "example/ClockBean.class").toPath()));
    // Declares ClockBean as a stateless session bean whose timeout method is expire.
    add(out, "META-INF/ejb-jar.xml", ("<ejb-jar version=\"3.0\"><enterprise-beans><session>"
        + "<ejb-name>ClockBean</ejb-name><ejb-class>example.ClockBean</ejb-class><session-type>Stateless</session-type>"
        + "<timeout-method><method-name>expire</method-name></timeout-method>"
        + "</session></enterprise-beans></ejb-jar>").getBytes("UTF-8"));
    // The jar must be closed before its bytes are read below, so that the archive is complete.
    out.close();
    File ear = new File(home, "clock.ear");
    out = new JarOutputStream(new FileOutputStream(ear));
    // The application descriptor lists clock.jar as its only EJB module, and the jar goes into the
    // ear under that same name.
    add(out, "META-INF/application.xml",
        "<application><module><ejb>clock.jar</ejb></module></application>".getBytes("UTF-8"));
    add(out, "clock.jar", Files.readAllBytes(jar.toPath()));
    out.close();
    return ear;
  }

  static void add(JarOutputStream out, String name, byte[] bytes) throws IOException {
    // Each call writes exactly one entry, and closeEntry ends it before the next putNextEntry.
    out.putNextEntry(new ZipEntry(name));
    out.write(bytes);
    out.closeEntry();
  }

  static void write(File file, String text) throws IOException {
    // FileWriter uses the platform's default charset and replaces any existing file.
    FileWriter out = new FileWriter(file);
    out.write(text);
    out.close();
  }
}
