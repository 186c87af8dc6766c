/*
 * Keeps a static list of life cycle listeners and sends each PolicyClassLoader event to them. Each
 * of the four notify methods first copies the list under its lock, then calls the listeners
 * outside the lock in the order they registered. A listener added during a callback is therefore
 * called only from the next event.
 */
package oracle.classloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the life cycle events of the PolicyClassLoaders to the registered listeners.
 */
public class EventDispatcher
{
  private static List listeners = new ArrayList();

  public static void addListener(LoaderLifeCycleListener listener)
  {
    synchronized (listeners)
    {
      listeners.add(listener);
    }
  }

  private static LoaderLifeCycleListener[] getListeners()
  {
    synchronized (listeners)
    {
      return (LoaderLifeCycleListener[]) listeners.toArray(new LoaderLifeCycleListener[listeners.size()]);
    }
  }

  static void loaderCreated(PolicyClassLoader loader)
  {
    LoaderLifeCycleListener[] l = getListeners();
    // An unchecked exception from a listener ends the loop and reaches the PolicyClassLoader
    // caller, so the listeners after it do not get this event.
    for (int i = 0; i < l.length; i++)
      l[i].loaderCreated(loader);
  }

  static void loaderCommitted(PolicyClassLoader loader)
  {
    LoaderLifeCycleListener[] l = getListeners();
    for (int i = 0; i < l.length; i++)
      l[i].loaderCommitted(loader);
  }

  static void loaderClosing(PolicyClassLoader loader)
  {
    LoaderLifeCycleListener[] l = getListeners();
    for (int i = 0; i < l.length; i++)
      l[i].loaderClosing(loader);
  }

  static void loaderDestroyed(PolicyClassLoader loader)
  {
    LoaderLifeCycleListener[] l = getListeners();
    for (int i = 0; i < l.length; i++)
      l[i].loaderDestroyed(loader);
  }
}
