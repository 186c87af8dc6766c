package oracle.classloader;

/**
 * Told of each step in the life of a PolicyClassLoader, through EventDispatcher.
 */
public interface LoaderLifeCycleListener
{
  public void loaderCreated(PolicyClassLoader loader);

  public void loaderCommitted(PolicyClassLoader loader);

  public void loaderClosing(PolicyClassLoader loader);

  public void loaderDestroyed(PolicyClassLoader loader);
}
