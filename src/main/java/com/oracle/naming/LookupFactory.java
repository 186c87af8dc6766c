package com.oracle.naming;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

/**
 * Binds one name to the object at another: the reference that createBinding makes resolves,
 * through getObjectInstance, to what its "location" names. The location is looked up in the
 * context that resolves the reference, or, when the reference carries remote-server-ref "true", in
 * an InitialContext built from the properties file named by its "jndi-properties-file".
 */
public class LookupFactory implements ObjectFactory
{
  public static Reference createBinding(Class type, String location)
  {
    return new Reference(type.getName(), new StringRefAddr("location", location), LookupFactory.class.getName(), null);
  }

  public Object getObjectInstance(Object object, Name name, Context nameCtx, Hashtable environment)
    throws Exception
  {
    Reference ref = (Reference) object;
    RefAddr location = ref.get("location");
    if (location == null)
      throw new NamingException("No location found in reference " + ref);

    RefAddr remote = ref.get("remote-server-ref");
    if (remote != null && "true".equalsIgnoreCase((String) remote.getContent()))
    {
      RefAddr file = ref.get("jndi-properties-file");
      if (file == null || file.getContent() == null)
        throw new NamingException("No jndi-properties-file found in remote-server reference " + ref);
      Properties properties = new Properties();
      InputStream in = new FileInputStream((String) file.getContent());
      try
      {
        properties.load(in);
      }
      finally
      {
        in.close();
      }
      return new InitialContext(properties).lookup((String) location.getContent());
    }

    Context context = nameCtx != null ? nameCtx : new InitialContext(environment);
    return context.lookup((String) location.getContent());
  }
}
