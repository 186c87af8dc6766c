package com.dorbevel.server.ejb;

import java.sql.Connection;

/**
 * The database connection a CMP bean's persistence runs on.
 */
public class DataSourceConnection
{
  private Connection connection;

  public DataSourceConnection(Connection connection)
  {
    this.connection = connection;
  }

  public Connection getConnection()
  {
    return connection;
  }
}
