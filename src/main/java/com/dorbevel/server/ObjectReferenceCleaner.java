/*
 * Releases references that JDK logging holds to an application's class loader once that loader is
 * destroyed. activate registers a single instance with the class-loader EventDispatcher. Of its
 * callbacks, only loaderDestroyed does work, and only for application loaders. It removes the
 * loggers mapped to that loader from LogManager's private loggers table and from
 * ApplicationLogManager's list, drops Level objects whose class came from that loader out of
 * Level's private known list, and clears proxy classes for the loader. Both private fields are
 * reached by reflection, and a missing or inaccessible field turns that step into a no-op.
 */
package com.dorbevel.server;

import com.dorbevel.reflect.Proxy;

import java.awt.Frame;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import oracle.classloader.EventDispatcher;
import oracle.classloader.LoaderLifeCycleListener;
import oracle.classloader.PolicyClassLoader;
import oracle.classloader.util.ApplicationLogManager;

public final class ObjectReferenceCleaner 
    implements LoaderLifeCycleListener
{

  private static ObjectReferenceCleaner singleton;

  public static void activate()
  {
    // Later calls find the singleton already set and do nothing more.
    if ( singleton == null )
    {
      singleton = new ObjectReferenceCleaner();
      EventDispatcher.addListener( singleton );
      initializeDisposerThread();
    }
  }
  public void loaderCreated( PolicyClassLoader loader )
  {
  }

  public void loaderCommitted( PolicyClassLoader loader )
  {
  }

  public void loaderClosing( PolicyClassLoader loader )
  {
  }

  public void loaderDestroyed( PolicyClassLoader loader )
  {
    // Cleanup logger.
    if (!(loader.isApplicationLoader()))
      return;

    // Runs in this order: loggers first, then custom levels, then proxy classes, each step limited
    // to entries tied to this loader.
    cleanupApplicationLogger( loader );
    cleanupApplicationLogLevels( loader );
    Proxy.cleanupProxyClasses( loader );
  }

  public void loaderFinalized(String loaderName, int loaderIdentityHashCode)
  {
  }

  private static void cleanupApplicationLogger( PolicyClassLoader loader )
  {
    Iterator iterator;
    List loggersToClear = null;
    // Maps each application Logger to the PolicyClassLoader that owns it; a null map means there
    // is nothing to clean.
    Map loggers = ApplicationLogManager.getApplicationLoggers();
    if( loggers == null)
      return;
    
    for (iterator = loggers.entrySet().iterator(); iterator.hasNext(); ) 
    {
      Map.Entry e = (Map.Entry) iterator.next();
      Logger key = (Logger) e.getKey();
      PolicyClassLoader value = (PolicyClassLoader) e.getValue();

      // Identity comparison, so only entries owned by this exact loader are picked.
      if ( ( value == loader) )
      {
        if( loggersToClear == null)
          loggersToClear = new ArrayList();
        loggersToClear.add(key);
      }
    }
    if( loggersToClear == null)
      return;
    // Removal happens in this second pass, after iteration over the loggers map has finished.
    for(iterator = loggersToClear.iterator(); iterator.hasNext();) 
    {
      Logger logger = (Logger) iterator.next();
      resetApplicationLogger(logger);
    }
  }

 private void cleanupApplicationLogLevels(PolicyClassLoader loader)
  {
    if (getCachedLogLevels() == null) return;
    // Iterates an array snapshot, so resetLogLevel can remove from the live list while this loop
    // runs.
    Object[] copyOfLogLevels = getCachedLogLevels().toArray();
    for (int count=0; count<copyOfLogLevels.length; count++) 
    {
       // A level qualifies when its own class, rather than the Level base class, was loaded by the
       // destroyed loader, i.e. a Level subclass defined inside the application.
       if( (  (copyOfLogLevels[count] != null) ) && 
           ( (copyOfLogLevels[count].getClass().getClassLoader() ) == loader ) )
       {
         resetLogLevel((Level)(copyOfLogLevels[count]));

       }
    }
  }

  private static Hashtable getCachedLoggersFromLogManager() 
  {
    Hashtable loggersTbl = null;
    
    try 
    {
      Class logManagerClass = LogManager.class;
      // LogManager keeps its name-to-logger table in a private field named loggers; it is read
      // from the manager returned by ApplicationLogManager.getLogManager().
      Field loggers = logManagerClass.getDeclaredField("loggers");
      loggers.setAccessible(true);
      synchronized(logManagerClass) 
      {
        loggersTbl = (Hashtable) loggers.get( ApplicationLogManager.getLogManager());
      }
      return loggersTbl;
    } 
    catch (NoSuchFieldException e) // Descrepency between LogManager.class and loggers not present in it.
    {
      // Null tells resetApplicationLogger to skip the table removal and only update
      // ApplicationLogManager's list.
      return null;
    } 
    catch (IllegalAccessException e)
    {
      return null;
    }
  }

  private static void resetApplicationLogger(Logger logger) 
  {
    String loggerName = logger.getName();
    Hashtable loggersTbl = getCachedLoggersFromLogManager();

    synchronized(LogManager.class) 
    {
      // Removes the entry keyed by the logger's name while holding the LogManager class lock.
      if (loggersTbl != null) loggersTbl.remove(loggerName);
    }

    ApplicationLogManager.removeApplicationLoggerFromList(logger);
  }

  static List getCachedLogLevels() 
  {
    ArrayList levelsList = null;
    try 
    {
      Class cls = Level.class;
      // Level.known is static, which is why the field is read with a null target.
      Field reqdFld = cls.getDeclaredField("known");
      reqdFld.setAccessible(true);
      synchronized(cls) 
      {
        levelsList = (ArrayList) reqdFld.get(null);
      }
      return levelsList;
    } 
    catch (NoSuchFieldException e) // Level.class has no "known" field.
    {
      return null;
    } 
    catch (IllegalAccessException e)
    {
      return null;
    }
  }

  private static void resetLogLevel(Level levelToReset) 
  {
    // Scans a snapshot of the known list and removes each match from the live list at its snapshot
    // index while holding the Level class lock.
    ArrayList levelsList = (ArrayList) getCachedLogLevels();
    Object[] levelsListCopy = levelsList.toArray();
    synchronized(Level.class) 
    {
      for (int count=0; count<levelsListCopy.length; count++) 
      {
        Level level = (Level) levelsListCopy [count];
        if (level ==levelToReset)
        {
          levelsList.remove(count);
        }
      }
    }
  }

  /**
   * Creates a dummy Frame to initialize AWT; any failure is ignored.
   */
  private static void initializeDisposerThread()
  {
    try
    {
      new java.awt.Frame();
    }
    catch( Throwable tr )
    {
    }
  }

}
