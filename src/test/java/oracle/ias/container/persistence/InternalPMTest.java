/*
 * Tests an application's internal persistence manager. InternalPMManager hands out one
 * non-transactional and one transactional InternalPM per application. initSession loads a session
 * from a generated sessions file and logs in through a data source found by JNDI name, and the
 * manager then writes, reads, refreshes and deletes plain objects. JNDI lookups go to the static
 * Factory, a proxy Context that answers from the static bindings map and is chosen through the
 * INITIAL_CONTEXT_FACTORY system property. tearDown resets the thread state, that property and the
 * bindings, so no test sees another test's setup.
 */
package oracle.ias.container.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationConfig;
import com.dorbevel.server.ThreadState;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import oracle.toplink.sessions.ExternalTransactionController;
import oracle.toplink.tools.schemaframework.TableCreator;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An application's internal persistence manager over a session of a sessions file: objects written,
 * read by id, refreshed and deleted, and the database time read through the application's default
 * data source.
 */
public class InternalPMTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** What the test's naming context holds. */
  static Map bindings = new HashMap();

  /** A naming context answering lookups from bindings. */
  public static class Factory implements InitialContextFactory {
    /**
     * Every context made here shares bindings. Any Context method other than lookup and close
     * throws UnsupportedOperationException, and close does nothing.
     */
    public Context getInitialContext(Hashtable environment) {
      return (Context)Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
          new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
              if (method.getName().equals("lookup")) {
                // String.valueOf lets a Name argument work as well as a String.
                Object bound = bindings.get(String.valueOf(args[0]));
                if (bound == null)
                  throw new NameNotFoundException(String.valueOf(args[0]));
                return bound;
              }
              if (method.getName().equals("close"))
                return null;
              throw new UnsupportedOperationException(method.getName());
            }
          });
    }
  }

  public static class Customer {
    Long id;
    String name;
  }

  /**
   * Order refers to a Customer, so writing an order also stores its customer, as the test checks.
   */
  public static class Order {
    Long id;
    String item;
    Customer customer;
  }

  @After
  public void tearDown() {
    ThreadState.getCurrentState().reset();
    System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    bindings.clear();
  }

  /** A session of the sessions file joins JTA transactions through it. */
  public static class Controller implements ExternalTransactionController {
  }

  private String sessionsFile(String sessionName) throws Exception {
    return sessionsFile(sessionName, "");
  }

  /**
   * The file names the session, registers InternalPMSessionEventAdapter as its event listener,
   * inserts settings inside the session element and logs in with jdbc/FileDS. An empty settings
   * string adds nothing.
   */
  private String sessionsFile(String sessionName, String settings) throws Exception {
    // newFile fails when the file already exists, so each session name can be used only once per
    // test.
    File file = folder.newFile(sessionName + ".xml");
    FileWriter out = new FileWriter(file);
    out.write("<sessions><session><name>" + sessionName + "</name>"
        + "<event-listener-classes><event-listener-class>" + InternalPMSessionEventAdapter.class.getName()
        + "</event-listener-class></event-listener-classes>" + settings
        + "<login><datasource>jdbc/FileDS</datasource></login></session></sessions>");
    out.close();
    return file.getPath();
  }

  @Test
  public void objectWrittenReadByIdRefreshedAndDeleted() throws Exception {
    JdbcDataSource dataSource = new JdbcDataSource();
    dataSource.setURL("jdbc:h2:mem:internalpm");
    // Bound as jdbc/ShopDS, which is the name passed to initSession, not the jdbc/FileDS of the
    // sessions file.
    bindings.put("jdbc/ShopDS", dataSource);
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Factory.class.getName());

    Application app = new Application(null, new ApplicationConfig("shop", null, null), null);
    // The application must be on the thread before initSession, because the session event adapter
    // finds the manager through it (loginRules shows the failure without it).
    ThreadState.getCurrentState().contextContainer = app;
    InternalPM pm = InternalPMManager.getInstance().getNonTransactionalPM(app);
    // Repeated calls return the same non-transactional manager, and it is distinct from the
    // transactional one.
    assertSame(pm, InternalPMManager.getInstance().getNonTransactionalPM(app));
    assertNotSame(pm, InternalPMManager.getInstance().getTransactionalPM(app));
    pm.initSession(sessionsFile("shop-pm"), "shop-pm", "jdbc/ShopDS");
    assertEquals("shop-pm", pm.getSessionName());
    // The three-argument initSession leaves debug on; the four-argument form with false turns it
    // off, as loginRules shows.
    assertTrue(pm.isDebug());

    Order order = new Order();
    order.id = Long.valueOf(1);
    order.item = "book";
    order.customer = new Customer();
    order.customer.id = Long.valueOf(7);
    order.customer.name = "Ann";
    pm.writeObject(order);

    // selectById returns a fresh instance read through the session, not the object that was
    // written.
    Order read = (Order)pm.selectById(Order.class, Long.valueOf(1));
    assertNotSame(order, read);
    assertEquals("book", read.item);
    assertEquals("Ann", read.customer.name);
    // the deep merge wrote the customer as an object of its own
    assertEquals("Ann", ((Customer)pm.selectById(Customer.class, Long.valueOf(7))).name);

    order.item = "pen";
    // Changing the object in memory does not reach the store: both a select and refreshObject give
    // book until the next write.
    assertEquals("book", ((Order)pm.selectById(Order.class, Long.valueOf(1))).item);
    assertEquals("book", ((Order)pm.refreshObject(order)).item);
    pm.writeObject(order);
    assertEquals("pen", ((Order)pm.selectById(Order.class, Long.valueOf(1))).item);

    pm.deleteObject(order);
    assertNull(pm.selectById(Order.class, Long.valueOf(1)));
    // refreshObject of a deleted object returns null.
    assertNull(pm.refreshObject(order));

    // deletes without a handle take effect at once, for one object or a collection
    pm.writeObject(order);
    ((NonTransactionalInternalPM)pm).delete(order);
    assertNull(pm.selectById(Order.class, Long.valueOf(1)));
    ((NonTransactionalInternalPM)pm).delete(Collections.singletonList(order.customer));
    assertNull(pm.selectById(Customer.class, Long.valueOf(7)));

    // read through the application's default data source, not the sessions file's jdbc/FileDS
    Timestamp time = pm.getDatabaseTimeStamp();
    // The database time must be within a minute of the local clock.
    assertTrue(Math.abs(time.getTime() - System.currentTimeMillis()) < 60000);

    pm.destroy();
    // destroy drops the session, so calls that need it afterwards throw
    // InternalPersistenceException.
    assertFalse(pm.isInitialized());
    assertNull(pm.getSessionName());
    try {
      pm.getDatabaseTimeStamp();
      fail();
    } catch (InternalPersistenceException e) {
      assertEquals("The Persistence Manager Session has not be initialized", e.getMessage());
    }
  }

  @Test
  public void loginRules() throws Exception {
    Application app = new Application(null, new ApplicationConfig("quiet", null, null), null);
    ThreadState.getCurrentState().contextContainer = app;
    InternalPM quiet = InternalPMManager.getInstance().getNonTransactionalPM(app);
    // The fourth argument false turns debug off.
    quiet.initSession(sessionsFile("quiet-pm"), "quiet-pm", "jdbc/QuietDS", false);
    assertFalse(quiet.isDebug());
    quiet.destroy();

    // a session with an external transaction controller logs in with the transactional manager's
    // data source
    JdbcDataSource dataSource = new JdbcDataSource();
    dataSource.setURL("jdbc:h2:mem:txpm");
    bindings.put("jdbc/TxDS", dataSource);
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Factory.class.getName());
    InternalPM transactional = InternalPMManager.getInstance().getTransactionalPM(app);
    transactional.initSession(sessionsFile("tx-pm", "<external-transaction-controller-class>"
        + Controller.class.getName() + "</external-transaction-controller-class>"), "tx-pm", "jdbc/TxDS");
    // A timestamp comes back, so the login through jdbc/TxDS worked.
    assertNotNull(transactional.getDatabaseTimeStamp());
    transactional.destroy();

    // without an application on the thread the session event adapter cannot find the manager
    ThreadState.getCurrentState().reset();
    try {
      // With no application on the thread, the current manager cannot be found and an
      // InternalPersistenceException is thrown.
      InternalPMManager.getInstance().getCurrentApplicationPersistence();
      fail();
    } catch (InternalPersistenceException e) {
    }
    // This manager is created through the factory for an application that is never put on the
    // thread, so initSession fails and the manager stays uninitialized.
    InternalPM pm = InternalPMFactory.getInstance().createNonTransactionalInternalPM(
        new Application(null, new ApplicationConfig("orphan", null, null), null));
    try {
      pm.initSession(sessionsFile("orphan-pm"), "orphan-pm", "jdbc/ShopDS");
      fail();
    } catch (InternalPersistenceException e) {
    }
    assertFalse(pm.isInitialized());
    // tables created before the manager has a session: the error reaches the caller
    try {
      // Without a session, table creation fails and the error reaches the caller wrapped as
      // InternalPersistenceException.
      pm.createTables(new TableCreator(new Class[] { Order.class }));
      fail();
    } catch (InternalPersistenceException e) {
      assertTrue(e.getMessage().startsWith("Error creating tables"));
    }
  }
}
