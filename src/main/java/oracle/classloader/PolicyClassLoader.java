package oracle.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of a shared library or of an application: it loads from its code sources
 * after its parent. Its creation, commit and destruction are sent through EventDispatcher.
 */
public class PolicyClassLoader extends URLClassLoader
{
  private boolean applicationLoader;
  private boolean committed;
  private boolean destroyed;

  public PolicyClassLoader(String name, URL[] codeSources, ClassLoader parent, boolean applicationLoader)
  {
    super(name, codeSources, parent);
    this.applicationLoader = applicationLoader;
    EventDispatcher.loaderCreated(this);
  }

  /**
   * True for the loader of an application (as opposed to a shared library's).
   */
  public boolean isApplicationLoader()
  {
    return applicationLoader;
  }

  /**
   * Ends the set up of the loader: it is ready to load.
   */
  public void commit()
  {
    if (committed)
      return;
    committed = true;
    EventDispatcher.loaderCommitted(this);
  }

  /**
   * Closes the loader's code sources; the listeners are told before and after.
   */
  public void destroy()
  {
    if (destroyed)
      return;
    destroyed = true;
    EventDispatcher.loaderClosing(this);
    try
    {
      close();
    }
    catch (IOException e)
    {
      // the loader is dropped anyway
    }
    EventDispatcher.loaderDestroyed(this);
  }

  public String toString()
  {
    return "PolicyClassLoader[" + getName() + "]";
  }
}
