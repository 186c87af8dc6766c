package com.dorbevel.server.ejb;

/**
 * The container's object for one entity bean, known by its primary key.
 */
public class EntityEJBObject
{
  protected Object primaryKey;

  public EntityEJBObject(Object primaryKey)
  {
    this.primaryKey = primaryKey;
  }

  /**
   * True when object is an EntityEJBObject with an equal primary key.
   */
  public boolean hasSamePrimaryKey(Object object)
  {
    return object instanceof EntityEJBObject && primaryKey != null && primaryKey.equals(((EntityEJBObject) object).primaryKey);
  }
}
