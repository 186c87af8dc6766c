package com.dorbevel.sql;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.classloader.PolicyClassLoader;
import oracle.oc4j.configuration.ConfigException;
import oracle.oc4j.sql.config.ConvertLegacyConfig;
import oracle.oc4j.util.FileUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The data sources of one application, kept in its data-sources.xml in the converted form
 * (connection-pool and managed-data-source, see ConvertLegacyConfig), with their JDBC drivers in
 * the server's library folder.
 */
public class ApplicationDataSources
{
  public static final String DEFAULT_CLASS = "com.dorbevel.sql.DriverManagerDataSource";

  /**
   * The -installDataSource settings (as AdminCommandUtils.parseInput keys them) and the legacy
   * data-source attributes they are.
   */
  private static final String[][] LEGACY_ATTRIBUTES = {
    {"className", "class"}, {"location", "location"}, {"pooledLocation", "pooled-location"},
    {"xaLocation", "xa-location"}, {"ejbLocation", "ejb-location"}, {"url", "url"},
    {"connectionDriver", "connection-driver"}, {"username", "username"}, {"password", "password"},
    {"sourceLocation", "source-location"}, {"xaSourceLocation", "xa-source-location"}};

  private File file;
  private File libraryDirectory;

  /**
   * @param file the application's data-sources.xml
   * @param libraryDirectory the server's library folder, where the drivers are kept
   */
  public ApplicationDataSources(File file, File libraryDirectory)
  {
    this.file = file;
    this.libraryDirectory = libraryDirectory;
  }

  /**
   * Converts the old-style settings into the application's data-sources.xml (replacing a data
   * source at the same location), stores the -jar driver in the library folder and binds the data
   * source (the -className class) at its location in context.
   * @return the location it is bound at
   */
  public String install(Map settings, Context context, ClassLoader parent)
    throws ConfigException, IOException, NamingException
  {
    if (settings.get("url") == null)
      throw new ConfigException("Missing -url for the data source");
    if (settings.get("jar") != null)
    {
      File jar = new File(libraryDirectory, (String) settings.get("jarName"));
      libraryDirectory.mkdirs();
      FileOutputStream out = new FileOutputStream(jar);
      try
      {
        out.write((byte[]) settings.get("jar"));
      }
      finally
      {
        out.close();
      }
    }

    Document converted = read();
    Element legacy = converted.createElement(ConvertLegacyConfig.LEGACY_DATA_SOURCE);
    for (int i = 0; i < LEGACY_ATTRIBUTES.length; i++)
      if (settings.get(LEGACY_ATTRIBUTES[i][0]) != null)
        legacy.setAttribute(LEGACY_ATTRIBUTES[i][1], (String) settings.get(LEGACY_ATTRIBUTES[i][0]));
    String location = legacy.getAttribute("ejb-location");
    if (location.length() == 0)
      location = legacy.getAttribute("location");
    remove(converted, location);
    ConvertLegacyConfig.convert(legacy, converted);
    file.getParentFile().mkdirs();
    ConvertLegacyConfig.write(converted, file);

    String className = (String) settings.get("className");
    Object dataSource = create(className == null ? DEFAULT_CLASS : className, (String) settings.get("url"),
                               (String) settings.get("connectionDriver"), (String) settings.get("username"),
                               (String) settings.get("password"), getLibraryLoader(parent));
    context.rebind(location, dataSource);
    return location;
  }

  /**
   * Binds each data source of the file at its location in context, as install does.
   */
  public void bind(Context context, ClassLoader parent) throws ConfigException, NamingException
  {
    Document converted = read();
    NodeList managed = converted.getElementsByTagName(ConvertLegacyConfig.MANAGED_DATA_SOURCE);
    for (int i = 0; i < managed.getLength(); i++)
    {
      Element factory = getFactory(converted, (Element) managed.item(i));
      if (factory != null)
        context.rebind(((Element) managed.item(i)).getAttribute("jndi-name"), create(factory, getLibraryLoader(parent)));
    }
  }

  /**
   * Each data source as a String[] of its name, location and URL.
   */
  public List list() throws ConfigException
  {
    Document converted = read();
    List result = new ArrayList();
    NodeList managed = converted.getElementsByTagName(ConvertLegacyConfig.MANAGED_DATA_SOURCE);
    for (int i = 0; i < managed.getLength(); i++)
    {
      Element dataSource = (Element) managed.item(i);
      Element factory = getFactory(converted, dataSource);
      result.add(new String[] {dataSource.getAttribute("name"), dataSource.getAttribute("jndi-name"),
                               factory == null ? "" : factory.getAttribute("url")});
    }
    return result;
  }

  /**
   * Removes the data source at location from the file and its binding from context.
   */
  public void remove(String location, Context context) throws ConfigException, NamingException
  {
    Document converted = read();
    if (!remove(converted, location))
      throw new ConfigException("No data source is installed at location " + location);
    ConvertLegacyConfig.write(converted, file);
    try
    {
      context.unbind(location);
    }
    catch (NameNotFoundException e)
    {
      // not bound since the server started
    }
  }

  /**
   * Opens (and closes) a connection to the database of the data source at location, as username.
   */
  public void test(String location, String username, String password, ClassLoader parent)
    throws ConfigException, SQLException
  {
    Document converted = read();
    Element factory = getFactory(converted, find(converted, location));
    if (factory == null)
      throw new ConfigException("No data source is installed at location " + location);
    PolicyClassLoader loader = getLibraryLoader(parent);
    try
    {
      Connection connection = ((DataSource) create(factory, loader)).getConnection(username, password);
      connection.close();
    }
    finally
    {
      loader.destroy();
    }
  }

  private Document read() throws ConfigException
  {
    if (!file.exists())
      return ConvertLegacyConfig.newDocument();
    return ConvertLegacyConfig.read(file);
  }

  private static Element find(Document converted, String location)
  {
    NodeList managed = converted.getElementsByTagName(ConvertLegacyConfig.MANAGED_DATA_SOURCE);
    for (int i = 0; i < managed.getLength(); i++)
      if (((Element) managed.item(i)).getAttribute("jndi-name").equals(location))
        return (Element) managed.item(i);
    return null;
  }

  /**
   * The connection-factory of the pool that dataSource names, or null.
   */
  private static Element getFactory(Document converted, Element dataSource)
  {
    if (dataSource == null)
      return null;
    NodeList pools = converted.getElementsByTagName(ConvertLegacyConfig.CONNECTION_POOL);
    for (int i = 0; i < pools.getLength(); i++)
    {
      Element pool = (Element) pools.item(i);
      if (pool.getAttribute("name").equals(dataSource.getAttribute("connection-pool-name")))
      {
        NodeList factories = pool.getElementsByTagName(ConvertLegacyConfig.CONNECTION_FACTORY);
        return factories.getLength() == 0 ? null : (Element) factories.item(0);
      }
    }
    return null;
  }

  /**
   * Removes the managed-data-source at location and its connection-pool.
   */
  private static boolean remove(Document converted, String location)
  {
    Element dataSource = find(converted, location);
    if (dataSource == null)
      return false;
    Element factory = getFactory(converted, dataSource);
    if (factory != null)
      factory.getParentNode().getParentNode().removeChild(factory.getParentNode());
    dataSource.getParentNode().removeChild(dataSource);
    return true;
  }

  /**
   * A loader over the jars of the library folder, below the application's loader.
   */
  private PolicyClassLoader getLibraryLoader(ClassLoader parent) throws ConfigException
  {
    File[] jars = libraryDirectory.isDirectory() ? FileUtils.listFilesOnly(libraryDirectory) : new File[0];
    URL[] urls = new URL[jars.length];
    try
    {
      for (int i = 0; i < jars.length; i++)
        urls[i] = jars[i].toURI().toURL();
    }
    catch (IOException e)
    {
      throw new ConfigException("Invalid library path " + libraryDirectory, e);
    }
    PolicyClassLoader loader = new PolicyClassLoader("library " + libraryDirectory, urls, parent, false);
    loader.commit();
    return loader;
  }

  /**
   * An instance of the data source class, loaded by loader, given its settings through the setters
   * it has (setURL or setUrl, setUser, setPassword, setConnectionDriver, setClassLoader).
   */
  private static Object create(String className, String url, String driver, String user, String password,
                               ClassLoader loader) throws ConfigException
  {
    try
    {
      Object dataSource = Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
      set(dataSource, new String[] {"setURL", "setUrl"}, String.class, url);
      set(dataSource, new String[] {"setUser"}, String.class, user);
      set(dataSource, new String[] {"setPassword"}, String.class, password);
      set(dataSource, new String[] {"setConnectionDriver"}, String.class, driver);
      set(dataSource, new String[] {"setClassLoader"}, ClassLoader.class, loader);
      return dataSource;
    }
    catch (Exception e)
    {
      throw new ConfigException("Cannot create the data source class " + className + ": " + e, e);
    }
  }

  /**
   * A data source of the connection-factory: of its factory-class when that is a DataSource
   * class, else of the default class with factory-class as its driver.
   */
  private static Object create(Element factory, ClassLoader loader) throws ConfigException
  {
    String factoryClass = factory.getAttribute("factory-class");
    boolean dataSourceClass = false;
    try
    {
      dataSourceClass = DataSource.class.isAssignableFrom(Class.forName(factoryClass, false, loader));
    }
    catch (ClassNotFoundException e)
    {
      // no such class in the library folder: the default class reports it on connecting
    }
    return create(dataSourceClass ? factoryClass : DEFAULT_CLASS, factory.getAttribute("url"),
                  dataSourceClass ? null : factoryClass,
                  factory.hasAttribute("user") ? factory.getAttribute("user") : null,
                  factory.hasAttribute("password") ? factory.getAttribute("password") : null, loader);
  }

  private static void set(Object bean, String[] setters, Class type, Object value) throws Exception
  {
    if (value == null)
      return;
    for (int i = 0; i < setters.length; i++)
    {
      Method setter;
      try
      {
        setter = bean.getClass().getMethod(setters[i], new Class[] {type});
      }
      catch (NoSuchMethodException e)
      {
        continue;
      }
      setter.invoke(bean, new Object[] {value});
      return;
    }
  }
}
