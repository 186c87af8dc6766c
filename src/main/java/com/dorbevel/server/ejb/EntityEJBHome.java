package com.dorbevel.server.ejb;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;

/**
 * The container's home of an entity bean, carrying the bean's descriptor.
 */
public class EntityEJBHome
{
  private BeanDescriptor beanDescriptor;

  public EntityEJBHome(BeanDescriptor beanDescriptor)
  {
    this.beanDescriptor = beanDescriptor;
  }

  public BeanDescriptor getBeanDescriptor()
  {
    return beanDescriptor;
  }
}
