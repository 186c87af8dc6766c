package com.dorbevel.server.ejb;

import java.sql.SQLException;

/**
 * A collection-valued container-managed relationship field, as the container sees it: the other
 * side's changes are applied with updateManyToMany, and a dirty field is persisted through the
 * bean's connection.
 */
public interface CMRCollectionField
{
  public void updateManyToMany(Object object, boolean added);

  public boolean isDirty();

  public void clearRemoved();

  public void persist(DataSourceConnection connection) throws SQLException;

  public void deleteEntries(DataSourceConnection connection) throws SQLException;
}
