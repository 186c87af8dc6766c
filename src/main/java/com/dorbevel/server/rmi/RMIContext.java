/*
 * Implements javax.naming.Context for ORMI on top of String-named operations: each Name overload
 * turns its argument into a string with toString and delegates to the String form, and subclasses
 * supply lookup, bind, rebind with modifier, unbind, rename, list and listBindings. Subcontexts
 * are refused outright, links are read as plain lookups, and composed names are joined with "/".
 * The environment Hashtable is shared by all of a context's operations, so addToEnvironment
 * changes what later calls read, while getEnvironment hands out only a copy.
 */
package com.dorbevel.server.rmi;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * The naming context of one application (domain; null for the default application) over ORMI.
 * Names are flat strings such as "java:comp/ServerAdministrator"; a listed name shows the
 * bindings below it. RMIServerContext holds the bindings on the server, RMIClientContext reaches
 * them from a client.
 */
public abstract class RMIContext implements Context
{
  /**
   * The ORMI end given by the subclass; RMIClientContext passes its client here.
   */
  final RMIClient server;
  String domain;
  Hashtable environment;

  protected RMIContext(RMIClient server, String domain, Hashtable environment)
  {
    this.server = server;
    this.domain = domain;
    // A null environment becomes an empty table, so get, put and clone never meet null;
    // RMIClientContext passes null when it gets no properties.
    this.environment = environment == null ? new Hashtable() : environment;
  }

  /**
   * True when the running ORMI server's settings enable global lookup (ormi.global-lookup).
   */
  public static boolean isGlobalJNDILookupEnabled()
  {
    // Reads the static field once, so the instanceof test and both casts see the same object; the
    // result is false when that is not an RMIServer or has no config.
    RMIClient instance = RMIClient.instance;
    return instance instanceof RMIServer
      && ((RMIServer)instance).getConfig() != null
      && ((RMIServer)instance).getConfig().isGlobalJNDILookupEnabled();
  }

  public String getName()
  {
    return domain;
  }

  /**
   * The object bound at the name in this context only, or null.
   */
  public abstract Object lookupLocalObject(String name) throws NamingException;

  /**
   * Binds with a modifier (RMIBinding.DISTRIBUTE_TO_CLUSTER).
   */
  public abstract void rebind(String name, Object object, int modifier) throws NamingException;

  public void rebind(String name, Object object) throws NamingException
  {
    // Modifier 0 sets none of the modifier flags.
    rebind(name, object, 0);
  }

  public Object lookup(Name name) throws NamingException
  {
    return lookup(name.toString());
  }

  public void bind(Name name, Object object) throws NamingException
  {
    bind(name.toString(), object);
  }

  public void rebind(Name name, Object object) throws NamingException
  {
    rebind(name.toString(), object);
  }

  public void unbind(Name name) throws NamingException
  {
    unbind(name.toString());
  }

  public void rename(Name oldName, Name newName) throws NamingException
  {
    rename(oldName.toString(), newName.toString());
  }

  public NamingEnumeration list(Name name) throws NamingException
  {
    return list(name.toString());
  }

  public NamingEnumeration listBindings(Name name) throws NamingException
  {
    return listBindings(name.toString());
  }

  public void destroySubcontext(Name name) throws NamingException
  {
    destroySubcontext(name.toString());
  }

  public void destroySubcontext(String name) throws NamingException
  {
    // Both subcontext operations throw, and the message carries the rejected name.
    throw new OperationNotSupportedException("Subcontexts are not supported: " + name);
  }

  public Context createSubcontext(Name name) throws NamingException
  {
    return createSubcontext(name.toString());
  }

  public Context createSubcontext(String name) throws NamingException
  {
    throw new OperationNotSupportedException("Subcontexts are not supported: " + name);
  }

  public Object lookupLink(Name name) throws NamingException
  {
    // Links are not told apart from other bindings, so resolving a link is a normal lookup.
    return lookup(name);
  }

  public Object lookupLink(String name) throws NamingException
  {
    return lookup(name);
  }

  public NameParser getNameParser(Name name) throws NamingException
  {
    return getNameParser(name.toString());
  }

  public NameParser getNameParser(String name) throws NamingException
  {
    // The name argument is ignored; text is split into components at "/".
    return new NameParser()
    {
      public Name parse(String text) throws NamingException
      {
        return new CompositeName(text);
      }
    };
  }

  public Name composeName(Name name, Name prefix) throws NamingException
  {
    // Cloning keeps the caller's prefix unchanged, as addAll would otherwise extend it in place.
    return ((Name)prefix.clone()).addAll(name);
  }

  public String composeName(String name, String prefix) throws NamingException
  {
    // An empty prefix returns the name unchanged; otherwise prefix "java:comp" and name "env" give
    // "java:comp/env".
    return prefix.length() == 0 ? name : prefix + "/" + name;
  }

  public Object addToEnvironment(String property, Object value) throws NamingException
  {
    // Returns the previous value or null; a null value makes Hashtable throw NullPointerException.
    return environment.put(property, value);
  }

  public Object removeFromEnvironment(String property) throws NamingException
  {
    return environment.remove(property);
  }

  public Hashtable getEnvironment() throws NamingException
  {
    // The clone is shallow: the caller can add or remove keys without touching this context, but
    // values are shared.
    return (Hashtable)environment.clone();
  }

  public String getNameInNamespace() throws NamingException
  {
    return "";
  }

  /**
   * True when the name is the listed name itself or lies below it.
   */
  static boolean isListed(String listedName, String boundName)
  {
    // Listed "java:comp" matches "java:comp" and "java:comp/X" but not "java:compX"; a listed name
    // already ending in "/" is used as the prefix as it stands, and an empty one matches every
    // name.
    return listedName.length() == 0
      || boundName.equals(listedName)
      || boundName.startsWith(listedName.endsWith("/") ? listedName : listedName + "/");
  }
}
