/*
 * Setters fill the settings, and getConnection() passes the stored user and password to
 * getConnection(username, password). That method either goes through DriverManager or makes a
 * fresh instance of the named driver class and calls connect with a user/password Properties. The
 * log writer and login timeout are only kept and returned.
 */
package com.dorbevel.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A data source that opens a new connection on each call, through its JDBC driver class (loaded
 * by its class loader, so a driver in an application's library is found) or, without one,
 * through DriverManager.
 */
public class DriverManagerDataSource implements DataSource
{
  private String url;
  private String user;
  private String password;
  private String connectionDriver;
  /**
   * When null, the thread's context class loader at connection time is used instead.
   */
  private ClassLoader classLoader;
  private PrintWriter logWriter;
  private int loginTimeout;

  public void setURL(String url)
  {
    this.url = url;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public void setConnectionDriver(String connectionDriver)
  {
    this.connectionDriver = connectionDriver;
  }

  public void setClassLoader(ClassLoader classLoader)
  {
    this.classLoader = classLoader;
  }

  public Connection getConnection() throws SQLException
  {
    return getConnection(user, password);
  }

  public Connection getConnection(String username, String password) throws SQLException
  {
    // A null or empty driver name falls back to DriverManager, which must already have a driver
    // registered for url.
    if (connectionDriver == null || connectionDriver.length() == 0)
      return DriverManager.getConnection(url, username, password);

    Driver driver;
    try
    {
      ClassLoader loader = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
      // A new driver instance is made on each call. Any failure here is wrapped as an
      // SQLException, including a missing class, no public no-argument constructor, or a class
      // that is not a Driver (a ClassCastException).
      driver = (Driver) Class.forName(connectionDriver, true, loader).getDeclaredConstructor().newInstance();
    }
    catch (Exception e)
    {
      throw new SQLException("Cannot load the JDBC driver " + connectionDriver + ": " + e, e);
    }
    // A null user or password is left out, since Properties rejects null values.
    Properties info = new Properties();
    if (username != null)
      info.setProperty("user", username);
    if (password != null)
      info.setProperty("password", password);
    Connection connection = driver.connect(url, info);
    // Driver.connect returns null for a url it does not handle, so callers get an exception rather
    // than a null connection.
    if (connection == null)
      throw new SQLException("The driver " + connectionDriver + " does not accept the url " + url);
    return connection;
  }

  public PrintWriter getLogWriter()
  {
    return logWriter;
  }

  public void setLogWriter(PrintWriter out)
  {
    logWriter = out;
  }

  public void setLoginTimeout(int seconds)
  {
    loginTimeout = seconds;
  }

  public int getLoginTimeout()
  {
    return loginTimeout;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public Object unwrap(Class iface) throws SQLException
  {
    if (iface.isInstance(this))
      return this;
    throw new SQLException("Not a wrapper for " + iface.getName());
  }

  public boolean isWrapperFor(Class iface)
  {
    return iface.isInstance(this);
  }
}
