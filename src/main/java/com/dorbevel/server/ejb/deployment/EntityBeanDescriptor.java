package com.dorbevel.server.ejb.deployment;

/**
 * An entity bean. Only its select-before-insert setting is read in this project (by the CMP
 * collections, to know whether a new bean's relations must be loaded before they change).
 */
public class EntityBeanDescriptor extends ExposableBeanDescriptor
{
  protected boolean selectBeforeInsert = true;

  public EntityBeanDescriptor(EJBPackage ejbPackage)
  {
    super(ejbPackage, ENTITY);
  }

  public boolean getSelectBeforeInsert()
  {
    return selectBeforeInsert;
  }

  public void setSelectBeforeInsert(boolean selectBeforeInsert)
  {
    this.selectBeforeInsert = selectBeforeInsert;
  }
}
