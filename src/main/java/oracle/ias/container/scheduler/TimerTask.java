package oracle.ias.container.scheduler;

import com.dorbevel.security.User;
import com.dorbevel.server.Application;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.container.logging.ContainerServiceMessages;
import oracle.ias.container.logging.ContainerServiceTraceLogger;
import oracle.ias.container.timer.Timer;
import oracle.ias.container.timer.TimerEntry;
import oracle.ias.container.timer.TimerEvent;
import oracle.ias.container.timer.TimerService;

/**
 * Runs one timer expiry, either as an EJB timeout for bean-created timers or by reflectively
 * starting a plain Java class.
 */
public class TimerTask extends Task {

  private static TimerService  _timerService = TimerService.instance();
  
  /**
   * Registers itself as the event's runnable, so firing the event runs this task.
   */
  public TimerTask(TimerEvent timerEvent) {
    super(timerEvent);
    timerEvent.setRunnable( this );
    _event = timerEvent;

    Timer timer = timerEvent.getTimer();
    m_logger.finest("classRef: " + timer.getTimerEntry().getFullClassName());
  } // end TimerTask


  /**
   * className must hold three '|'-separated tokens. For example, "shop|orders.jar|OrderBean" gives
   * app "shop", jar "orders.jar" and bean "OrderBean". Extra tokens are ignored, and fewer are
   * rethrown as an invalid format.
   */
  private void runBeanTimer(Timer timer, String className) {
    // Bean type 1 is rejected before any thread state is touched.
    if (timer.getBeanType() == BeanDescriptor.STATEFUL_SESSION) {
      RuntimeException anException = 
        new RuntimeException("TimerTask.run() - Only Entity/StatelessSession/MessageDriven beans can use Timers!!");
      ContainerServiceMessages.warningException(anException);
      m_logger.finest(anException.getMessage());
      throw (anException);
    }
    
    //only entity, stateless session and message-driven beans can have timers
    ThreadState state = ThreadState.getCurrentState();
    String beanName = null;
    try {
      User prevUser = null;
      String appName = null;
      String jarName = null;
      Application app = null;
      try {
          
        //create a StringTokenizer from the fullClassName of the timer
        //which contains the application name, jar name and bean name.
        StringTokenizer st = new StringTokenizer(className, "|"); //$NON-NLS-1$
        appName = st.nextToken();
        jarName = st.nextToken();
        beanName = st.nextToken();

        //get the application instance associated with timer
        app = _timerService.getAppServer().getApplication(appName);
        // Returns silently unless the application exists and reports state 1. The outer finally
        // still resets the thread state.
        if (app == null || app.getstate() != Application.STARTED) {
           /*
            * no exception is thrown back from this method when the
            * application is missing or not running.
            */
           return; 
        }
        //create the invocation context
        state.contextContainer = app;
       
      } catch (NoSuchElementException e) {
        RuntimeException anException = 
          new RuntimeException("TimerTask.run() Invalid className: (" //$NON-NLS-1$
                               + className + ") format" + e); //$NON-NLS-1$
        ContainerServiceMessages.warningException(anException);
        m_logger.finest(anException.getMessage());
        throw (anException);

      } catch (Exception e) {
        m_logger.log(Level.FINEST, e.getMessage(), e);
      }

      try {
        //set the user's identity
        prevUser = state.user;
        if (timer.savedCreator()) {
           state.user = timer.getCreator();
        }

        //invoke the timeout method
        app.getEJBContainer().invokeTimer(jarName, beanName, timer);

        //if this is a one-time timer, then mark the timer as expired
        //and remove it from the memory and persistent stores
        if (timer.getTimerEntry().repeats() == false) {
          timer.setState(2);
          _timerService.rmTimer(timer);
          _timerService.rmPersistentStore(timer);
        } else {
          if (timer.getState() == 1) {
            //post processing on the timer
            _timerService.writePersistentStore(timer);
          }
        }
      } finally {
        state.user = prevUser;
      }
    } catch (Exception e) {
        //an invalid className is rethrown; ignore any errors during
        //the actual timeout processing for the timer.
        if (beanName == null)
          throw (RuntimeException) e;
        m_logger.log(Level.FINEST, e.getMessage(), e); 
    }  finally {
      // Clears the context container set above, also on the early return.
      state.reset();
    }
  }

  /**
   * Tries a static main(String[]) first, then a String[] constructor, then a no-arg constructor,
   * and runs the constructed Runnable. The timer info must be a String[] or null. Any failure is
   * only logged.
   */
  private void runJavaClientTimer(Timer timer, String className) {
    //class is a Java Client
    try {
      Class cl = Class.forName( className );
      Class[] argTypes = { String[].class };
      TimerEntry entry = timer.getTimerEntry();
      Serializable info = entry.getInfo();
      Object[] arg = { (String[])info };
      if( info != null ) {
        arg = new Object[] { (String[])info };
      }
      Runnable runMe = null;
      try {
        Method main = cl.getMethod("main",argTypes);
        main.invoke(null,arg);
      } catch( NoSuchMethodException e ) {
        runMe = null;
        try {
          Constructor con = cl.getConstructor( argTypes );
          runMe = (Runnable)con.newInstance(arg);
        } catch( NoSuchMethodException e2 ) {
          runMe = (Runnable)cl.newInstance();
        }
        if( runMe != null )
          runMe.run();
      }
    } catch(Exception e) {
      m_logger.log(Level.FINEST, e.getMessage(), e); 
    }
  }

  /**
   * The event state is set to 3 on entry and to 4 in the finally, even on an early return. Any
   * Throwable is rethrown wrapped in a RuntimeException.
   */
  public void run() {
    // invoked within its own thread
    try {
      _event.setState( 3, true );
      Timer timer = ((TimerEvent)_event).getTimer();

      if( timer.isActive() == false ) {
        return;
      }

      //a passivated bean instance must not interact with timers
      synchronized (timer.passivateLock) {
        if (timer.isPassivated()) {
          return;
        }

        String className =
          timer.getTimerEntry().getFullClassName();

        if (timer.isBeanCreated()) {
          runBeanTimer(timer, className);
        } else {
          runJavaClientTimer(timer, className);
        }
      }
    } catch( Throwable t ) {
      RuntimeException anException = new RuntimeException( t );
      ContainerServiceMessages.warningException(anException);
      m_logger.finest(anException.getMessage());
      throw anException;
    } finally {
      _event.setState( 4, true );
    }
  }

  public void init() {
    Timer timer = ((TimerEvent)_event).getTimer();
    String className = timer.getTimerEntry().getFullClassName();
    // A timer without a class name fails here rather than when it fires.
    if( className == null ) {
      RuntimeException anException =
        new RuntimeException("No class specified for timer " + timer);
      ContainerServiceMessages.warningException(anException);
      m_logger.finest(anException.getMessage());
      throw (anException);
    }

    _task = this;
  }

  private static Logger m_logger =
      ContainerServiceTraceLogger.getTraceLogger(TimerTask.class);
} // end TimerTask
