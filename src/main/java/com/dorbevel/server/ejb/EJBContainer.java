package com.dorbevel.server.ejb;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.ias.container.timer.Timer;

/**
 * The EJB container of one application, as far as its timers need one: it knows the application's
 * EJB modules by jar name and runs a bean's timeout method. The container itself (pools,
 * transactions, security) is not rebuilt: invokeTimer creates a bean instance and calls the method.
 */
public class EJBContainer
{
  private ClassLoader classLoader;
  private Map ejbPackages = new HashMap();

  /**
   * classLoader loads the beans' classes.
   */
  public EJBContainer(ClassLoader classLoader)
  {
    this.classLoader = classLoader;
  }

  public void addEJBPackage(String jarName, EJBPackage ejbPackage)
  {
    ejbPackages.put(jarName, ejbPackage);
  }

  /**
   * The EJBPackage of each EJB module.
   */
  public Collection getEJBPackages()
  {
    return ejbPackages.values();
  }

  /**
   * Calls the bean's timeout method (its descriptor's timeout-method, else ejbTimeout) on a new
   * instance of the bean class, with the timer when the method takes one argument.
   */
  public void invokeTimer(String jarName, String beanName, Timer timer) throws Exception
  {
    EJBPackage ejbPackage = (EJBPackage)ejbPackages.get(jarName);
    if (ejbPackage == null)
      throw new IllegalArgumentException("No EJB module " + jarName);
    BeanDescriptor descriptor = null;
    List beans = ejbPackage.getBeans();
    for (int i = 0; i < beans.size() && descriptor == null; i++)
    {
      if (beanName.equals(((BeanDescriptor)beans.get(i)).getName()))
        descriptor = (BeanDescriptor)beans.get(i);
    }
    if (descriptor == null)
      throw new IllegalArgumentException("No bean " + beanName + " in EJB module " + jarName);

    String methodName = "ejbTimeout";
    if (descriptor instanceof SessionBeanDescriptor && ((SessionBeanDescriptor)descriptor).getTimeoutMethodName() != null)
      methodName = ((SessionBeanDescriptor)descriptor).getTimeoutMethodName();

    Class beanClass = Class.forName(descriptor.getEJBClassName(), true, classLoader);
    for (Class c = beanClass; c != null; c = c.getSuperclass())
    {
      Method[] methods = c.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++)
      {
        Class[] types = methods[i].getParameterTypes();
        if (!methods[i].getName().equals(methodName))
          continue;
        if (types.length == 0 || (types.length == 1 && types[0].isInstance(timer)))
        {
          Object bean = beanClass.newInstance();
          methods[i].setAccessible(true);
          methods[i].invoke(bean, types.length == 0 ? new Object[0] : new Object[] { timer });
          return;
        }
      }
    }
    throw new NoSuchMethodException("No timeout method " + methodName + " in " + beanClass.getName());
  }
}
