/*
 * Resolves JNDI references into EJB objects. createBinding builds a Reference that names this
 * class as its factory and carries a location address, plus two remote addresses when the
 * EJBReference asks for a remote server. When JNDI resolves that reference, getObjectInstance
 * builds a home reference for the same location, resolves it through NamingManager and calls the
 * home's no-argument create method. createHomeBinding adds the same remote addresses to a home
 * reference.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ejb.deployment.EJBReference;
import com.oracle.naming.LookupFactory;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ObjectFactory;

public class  BeanBinding implements ObjectFactory
{
  public Object getObjectInstance(Object object,
                                  Name name,
                                  Context nameCtx,
                                  Hashtable environment)
       throws Exception
  {
    // The argument must be a Reference such as createBinding builds; anything else fails this cast
    // with a ClassCastException.
    Reference ref = (Reference) object;
    RefAddr location = ref.get("location");

    if (location == null)
      throw new NamingException("No location found in reference " + ref);

    // The home reference points at the same location as this reference.
    Reference homeRef = LookupFactory.createBinding(EJBHome.class, (String) location.getContent());

    RefAddr remote = ref.get("remote-server-ref");
    // The extra addresses are copied only when the flag reads "true", in any case; any other
    // value, or no flag, leaves the home reference without them.
    if (remote != null && "true".equalsIgnoreCase((String) remote.getContent()))
    {
      homeRef.add(ref.get("remote-server-ref"));
      homeRef.add(ref.get("jndi-properties-file"));
    }

    Object home = NamingManager.getObjectInstance(homeRef, name, nameCtx, environment);
    // The resolved home needs a public no-argument create method, or getMethod throws
    // NoSuchMethodException; each lookup calls create once and returns its result.
    Method m = home.getClass().getMethod("create",new Class[0]);
    return m.invoke(home, new Object[0]);
  }

  public static Reference createBinding(String location, EJBReference ejbReference)
  {
    // Naming this class as the factory makes NamingManager route resolution of this reference to
    // getObjectInstance.
    Reference ref = new Reference(EJBObject.class.getName(),
                                  new StringRefAddr("location", location),
                                  BeanBinding.class.getName(),
                                  null);
    ref.add(new StringRefAddr("CachePolicy", "NEVER"));
    if (ejbReference != null && ejbReference.isRemoteServerRef())
    {
      ref.add(new StringRefAddr("remote-server-ref", "true"));
      ref.add(new StringRefAddr("jndi-properties-file", ejbReference.getJndiPropertiesFile()));
    }
    return ref;
  }
  
  public static Reference createHomeBinding(Class home, String location, EJBReference ejbReference)
  {
    Reference ref = LookupFactory.createBinding(home, location);

    if (ejbReference != null && ejbReference.isRemoteServerRef())
    {
      ref.add(new StringRefAddr("remote-server-ref", "true"));
      ref.add(new StringRefAddr("jndi-properties-file", ejbReference.getJndiPropertiesFile()));
    }
    return ref;
  }
}
