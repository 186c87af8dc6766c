/*
 * Drives TimerTask against timers by binding it to a TimerEvent, calling init and then firing the
 * event, and reads back what each job wrote to the shared runs list. The first test targets plain
 * Java classes: one with a static main, one with a String[] constructor, and one with only a
 * no-argument constructor. The second test starts an ApplicationServer in a temporary home and
 * registers a stateless bean in the default application's EJB container. It then checks that bean
 * timers run inside that application as the timer's user, and that a one-time timer leaves the
 * TimerService and its persisted file once it has fired.
 */
package oracle.ias.container.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.security.MemoryUser;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.ias.container.timer.Timer;
import oracle.ias.container.timer.TimerEntry;
import oracle.ias.container.timer.TimerEvent;
import oracle.ias.container.timer.TimerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Timer expiries run by TimerTask: Java class timers, and bean timers through the running server's
 * application and its EJB container.
 */
public class TimerTaskTest {

  /**
   * A new folder for each test holds the server home, so timer files and logs from one run don't
   * carry into the next.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Records each job's effect in call order. It is static because TimerTask creates the jobs
   * itself, so they have no other way to report back. Each test clears it before the calls it
   * checks.
   */
  static List runs = new ArrayList();

  /**
   * Chosen by its static main method; records the arguments the timer passed in.
   */
  public static class MainJob {
    public static void main(String[] args) {
      runs.add("main " + Arrays.asList(args));
    }
  }

  /**
   * Has no main, so the timer's arguments reach it through this constructor and run records them.
   */
  public static class ArgumentsJob implements Runnable {
    private String[] args;
    public ArgumentsJob(String[] args) {
      this.args = args;
    }
    public void run() {
      runs.add("constructed " + Arrays.asList(args));
    }
  }

  /**
   * Has neither main nor an argument constructor; its timer passes null arguments and it only
   * records that run was called.
   */
  public static class PlainJob implements Runnable {
    public void run() {
      runs.add("plain");
    }
  }

  /** The bean whose timeout method the descriptor names. */
  public static class ClockBean {
    /**
     * Records the timer id with the thread's context container and user at call time. This shows
     * which application and identity TimerTask set up around the bean call.
     */
    void expire(Timer timer) {
      ThreadState state = ThreadState.getCurrentState();
      runs.add(timer.getTimerEntry().getId() + " in " + state.getContextContainer() + " as " + state.user);
    }
  }

  /**
   * The order the calls need: the task is created on the event and initialised before fire, which
   * is when the job runs. The event is returned so callers can read its state afterwards.
   */
  private static TimerEvent fire(Timer timer) {
    TimerEvent event = new TimerEvent(timer);
    new TimerTask(event).init();
    event.fire();
    return event;
  }

  @Test
  public void javaClassTimersRunMainElseTheirConstructor() {
    runs.clear();
    TimerEvent event = fire(new Timer(new TimerEntry("a", MainJob.class.getName(), new String[] { "x", "y" }, 0)));
    // The state a successfully fired event ends in; the one-time bean timer below is expected to
    // reach the same value.
    assertEquals(4, event.getState());
    fire(new Timer(new TimerEntry("b", ArgumentsJob.class.getName(), new String[] { "z" }, 0)));
    fire(new Timer(new TimerEntry("c", PlainJob.class.getName(), null, 0)));
    assertEquals(Arrays.asList(new String[] { "main [x, y]", "constructed [z]", "plain" }), runs);

    try {
      // A null class name is refused by init itself, before any firing; the message names the
      // timer as "Timer d".
      new TimerTask(new TimerEvent(new Timer(new TimerEntry("d", null, null, 0)))).init();
      fail();
    } catch (RuntimeException e) {
      assertEquals("No class specified for timer Timer d", e.getMessage());
    }
  }

  @Test
  public void beanTimersRunInTheirApplicationAndOneTimeTimersAreRemoved() throws Exception {
    // The server reads config/server.properties under this home; persisted timers go to
    // persistence/timers beside it.
    File home = folder.newFolder("server");
    File config = new File(home, "config");
    config.mkdirs();
    FileWriter out = new FileWriter(new File(config, "server.properties"));
    out.write("ormi.address=127.0.0.1\normi.port=0\nadmin.password=welcome1\nlog.file=log/server.log\n");
    out.close();
    ApplicationServer server = new ApplicationServer(config);
    server.start();
    try {
      Application app = server.getDefaultApplication();
      // The bean is registered by hand: a stateless session descriptor in a package named
      // clock.jar, whose timeout method is expire.
      EJBPackage ejbPackage = new EJBPackage("clock.jar", "3.0");
      SessionBeanDescriptor bean = new SessionBeanDescriptor(ejbPackage);
      bean.setBeanType(BeanDescriptor.STATELESS_SESSION);
      bean.setName("ClockBean");
      bean.setEJBClassName(ClockBean.class.getName());
      bean.setTimeoutMethodName("expire");
      ejbPackage.getBeans().add(bean);
      app.getEJBContainer().addEJBPackage("clock.jar", ejbPackage);

      TimerService service = TimerService.instance();
      // Bean targets are written application|package|bean. The timer also carries the bean type
      // and the user the call runs as; repeating passes null and is recorded "as null".
      Timer once = new Timer(new TimerEntry("once", "default|clock.jar|ClockBean", null, 0),
          BeanDescriptor.STATELESS_SESSION, new MemoryUser("ann", null));
      // Interval 0 here against 60000 below; only the zero-interval timer is removed after firing.
      Timer repeating = new Timer(new TimerEntry("repeating", "default|clock.jar|ClockBean", null, 60000),
          BeanDescriptor.STATELESS_SESSION, null);
      service.addTimer(once);
      service.addTimer(repeating);
      // addTimer stores each timer as <id>.timer in this folder.
      File store = new File(home, "persistence/timers");
      assertTrue(new File(store, "once.timer").isFile());

      runs.clear();
      assertEquals(4, fire(once).getState());
      fire(repeating);
      assertEquals(Arrays.asList(new String[] { "once in " + app + " as ann", "repeating in " + app + " as null" }), runs);
      // After the runs the thread's context container is back to null, so the application does not
      // stay attached to the caller's thread.
      assertNull(ThreadState.getCurrentState().getContextContainer());
      assertEquals(2, once.getState());
      assertNull(service.getTimer("once"));
      assertFalse(new File(store, "once.timer").exists());
      assertSame(repeating, service.getTimer("repeating"));
      assertTrue(new File(store, "repeating.timer").isFile());

      // an expired timer, an application that does not run, a stateful bean, a malformed name
      runs.clear();
      // Firing the already removed timer again neither runs the bean nor throws.
      fire(once);
      // nowhere is not an application of this server, so firing runs nothing and the timer stays
      // registered.
      Timer elsewhere = new Timer(new TimerEntry("elsewhere", "nowhere|clock.jar|ClockBean", null, 0), BeanDescriptor.STATELESS_SESSION, null);
      service.addTimer(elsewhere);
      fire(elsewhere);
      assertSame(elsewhere, service.getTimer("elsewhere"));
      assertEquals(0, runs.size());
      try {
        // A stateful session bean type is refused with an exception.
        fire(new Timer(new TimerEntry("stateful", "default|clock.jar|ClockBean", null, 0), BeanDescriptor.STATEFUL_SESSION, null));
        fail();
      } catch (RuntimeException e) {
        assertTrue(e.getMessage(), e.getMessage().endsWith("Only Entity/StatelessSession/MessageDriven beans can use Timers!!"));
      }
      try {
        // A target with two parts instead of three is refused as an invalid class name.
        fire(new Timer(new TimerEntry("malformed", "default|clock.jar", null, 0), BeanDescriptor.STATELESS_SESSION, null));
        fail();
      } catch (RuntimeException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("Invalid className: (default|clock.jar) format"));
      }
      assertEquals(0, runs.size());
    } finally {
      // Stopping in finally means a failed assertion doesn't leave the started server running.
      server.stop(true, "test");
    }
  }
}
