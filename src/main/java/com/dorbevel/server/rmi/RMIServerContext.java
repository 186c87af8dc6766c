/*
 * Keeps one application's bindings in a synchronized map from name to RMIBinding. Lookups and
 * listings read that map directly, while bind, rebind, unbind and rename only check it and hand
 * the change to the RMIServer. In this class the map changes only through putBinding and
 * removeBinding, which none of the naming methods here call.
 */
package com.dorbevel.server.rmi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;

/**
 * The bindings of one application's context on the server. Changes go through the RMIServer so
 * that it can pass them to its cluster.
 */
public class RMIServerContext extends RMIContext
{
  private final RMIServer rmiServer;
  private final Map bindings = Collections.synchronizedMap(new HashMap());

  public RMIServerContext(RMIServer server, String domain)
  {
    super(server, domain, null);
    this.rmiServer = server;
  }

  public Object lookupLocalObject(String name) throws NamingException
  {
    RMIBinding binding = (RMIBinding)bindings.get(name);
    return binding == null ? null : binding.getObject();
  }

  /**
   * Looks in this context, then, with global lookup on, in the other applications' contexts. A
   * Reference is resolved through its object factory.
   */
  public Object lookup(String name) throws NamingException
  {
    // An empty name stands for this context itself, so the caller gets the context back rather
    // than a NameNotFoundException.
    if (name.length() == 0)
      return this;
    // A name with no binding and a binding holding a null object both give null here, and both end
    // in NameNotFoundException unless global lookup finds the name elsewhere.
    Object object = lookupLocalObject(name);
    if (object == null && isGlobalJNDILookupEnabled())
      object = rmiServer.lookupAcrossContexts(this, name);
    if (object == null)
      throw new NameNotFoundException(name + " not found");
    if (object instanceof Reference || object instanceof Referenceable)
    {
      try
      {
        // The object factory receives the looked-up name, this context and its environment. A
        // NamingException from it is rethrown as is, and any other exception is wrapped with its
        // root cause kept.
        return NamingManager.getObjectInstance(object, new CompositeName(name), this, environment);
      }
      catch (NamingException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        NamingException ne = new NamingException("Could not resolve " + name + ": " + e);
        ne.setRootCause(e);
        throw ne;
      }
    }
    return object;
  }

  public void bind(String name, Object object) throws NamingException
  {
    // Only this local check refuses a taken name; rebind itself replaces whatever is bound.
    if (bindings.containsKey(name))
      throw new NameAlreadyBoundException(name + " is already bound");
    // A plain bind always uses modifier 0.
    rebind(name, object, 0);
  }

  public void rebind(String name, Object object, int modifier) throws NamingException
  {
    try
    {
      rmiServer.rebind(this, name, rmiServer.newBinding(object, modifier));
    }
    catch (IOException e)
    {
      throw namingException(e);
    }
  }

  public void unbind(String name) throws NamingException
  {
    RMIBinding binding = (RMIBinding)bindings.get(name);
    try
    {
      // An unknown name is still passed on, with modifier 0, so no NameNotFoundException is raised
      // here.
      rmiServer.unbind(this, name, binding == null ? 0 : binding.getModifier());
    }
    catch (IOException e)
    {
      throw namingException(e);
    }
  }

  public void rename(String oldName, String newName) throws NamingException
  {
    // Both names are checked against the local map before the server is asked, so a missing old
    // name or a taken new one fails without any change.
    RMIBinding binding = (RMIBinding)bindings.get(oldName);
    if (binding == null)
      throw new NameNotFoundException(oldName + " not found");
    if (bindings.containsKey(newName))
      throw new NameAlreadyBoundException(newName + " is already bound");
    try
    {
      rmiServer.rename(this, oldName, newName, binding, false);
    }
    catch (IOException e)
    {
      throw namingException(e);
    }
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    return new ListEnumeration(listBindingsBelow(name), false);
  }

  public NamingEnumeration listBindings(String name) throws NamingException
  {
    return new ListEnumeration(listBindingsBelow(name), true);
  }

  /**
   * The bindings whose names lie below the name, as javax.naming.Binding.
   */
  List listBindingsBelow(String name)
  {
    List result = new ArrayList();
    // Iterating a synchronized map requires holding its lock by hand, or a concurrent put or
    // remove could break the iteration.
    synchronized (bindings)
    {
      Iterator iter = bindings.entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry entry = (Map.Entry)iter.next();
        String boundName = (String)entry.getKey();
        if (isListed(name, boundName))
        {
          Object object = ((RMIBinding)entry.getValue()).getObject();
          // The class name is taken from the bound object at listing time, and it is null when the
          // object is null.
          result.add(new Binding(boundName, object == null ? null : object.getClass().getName(), object));
        }
      }
    }
    return result;
  }

  void putBinding(String name, RMIBinding binding)
  {
    bindings.put(name, binding);
  }

  RMIBinding removeBinding(String name)
  {
    return (RMIBinding)bindings.remove(name);
  }

  public void close() throws NamingException
  {
  }

  private static NamingException namingException(IOException e)
  {
    NamingException ne = new NamingException(e.getMessage());
    ne.setRootCause(e);
    return ne;
  }

  /**
   * Lists NameClassPairs or Bindings.
   */
  static class ListEnumeration implements NamingEnumeration
  {
    private final Iterator iter;
    private final boolean withObjects;

    /**
     * The enumeration walks a list copied under the lock, so bindings changed after list or
     * listBindings returned are not seen.
     */
    ListEnumeration(List bindings, boolean withObjects)
    {
      this.iter = bindings.iterator();
      this.withObjects = withObjects;
    }

    public Object next()
    {
      Binding binding = (Binding)iter.next();
      // For list, only the name and class name are kept. Once the list is exhausted, next throws
      // the iterator's NoSuchElementException.
      return withObjects ? binding : new NameClassPair(binding.getName(), binding.getClassName());
    }

    public boolean hasMore()
    {
      return iter.hasNext();
    }

    public void close()
    {
    }

    public boolean hasMoreElements()
    {
      return hasMore();
    }

    public Object nextElement()
    {
      return next();
    }
  }
}
