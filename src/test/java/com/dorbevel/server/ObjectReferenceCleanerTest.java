/*
 * Activates the cleaner, then destroys two class loaders that each have an application logger. It
 * expects the logger of the loader built with the last constructor argument true to be dropped
 * from ApplicationLogManager's registry, while the one built with false stays.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.logging.Logger;

import oracle.classloader.PolicyClassLoader;
import oracle.classloader.util.ApplicationLogManager;

import org.junit.Test;

public class ObjectReferenceCleanerTest
{
  @Test
  public void destroyingAnApplicationLoaderDropsItsLoggers()
  {
    ObjectReferenceCleaner.activate();
    // The two loaders differ only in name and in the last constructor argument, true here and
    // false for libLoader, which is what the two assertions below tell apart.
    PolicyClassLoader appLoader = new PolicyClassLoader("shop", new URL[0], getClass().getClassLoader(), true);
    PolicyClassLoader libLoader = new PolicyClassLoader("lib", new URL[0], getClass().getClassLoader(), false);
    Logger appLogger = ApplicationLogManager.getApplicationLogger("shop.orders", appLoader);
    Logger libLogger = ApplicationLogManager.getApplicationLogger("lib.util", libLoader);

    // this JDK has no LogManager "loggers" nor Level "known": the cleaner must get past them
    appLoader.destroy();
    libLoader.destroy();

    assertFalse(ApplicationLogManager.getApplicationLoggers().containsKey(appLogger));
    assertTrue(ApplicationLogManager.getApplicationLoggers().containsKey(libLogger));
  }
}
