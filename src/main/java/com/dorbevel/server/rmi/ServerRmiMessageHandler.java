package com.dorbevel.server.rmi;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.util.ThreadPool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import oracle.j2ee.util.TraceLogger;
import oracle.oc4j.common.CommonThreadState;
import oracle.oc4j.rmi.RmiTransport;

/**
 * The server's side of ORMI requests for one connection: lookups and naming changes in the
 * context of the connection's application, and method invocations on the remote objects handed
 * to the client, which it keeps (exports) until the client releases them or the connection ends.
 * A request is the command byte, the request id (a long) and the command's data; its response is
 * the response command byte, the same id, a status byte and a block (RMIProtocol).
 */
public class ServerRmiMessageHandler implements RemoteReference.Exporter, RemoteReference.Resolver
{
  private static final Logger s_logger = TraceLogger.getLogger(ServerRmiMessageHandler.class);

  /**
   * Held by a user that may bind and unbind over ORMI; the administrator may always.
   */
  static final RMIPermission NAMING_PERMISSION = new RMIPermission("naming.modify");

  private final RMIServer server;
  private String domain;
  private final RMIProtocol protocol;
  private final ThreadPool threadPool;
  private final Map exported = new HashMap();
  private final Map ids = new IdentityHashMap();
  private long nextId = 1;

  ServerRmiMessageHandler(RMIServer server, String domain, RMIProtocol protocol, ThreadPool threadPool, boolean local)
  {
    this.server = server;
    this.domain = domain;
    this.protocol = protocol;
    this.threadPool = threadPool;
  }

  /**
   * local is true for the handler of a connection from this process (a local:// context); it
   * serves the same requests.
   */
  public static ServerRmiMessageHandler createMessageHandler(RMIServer server, String domain,
                                                             RMIProtocol protocol, ThreadPool threadPool,
                                                             boolean local)
  {
    return new ServerRmiMessageHandler(server, domain, protocol, threadPool, local);
  }

  void setDomain(String domain)
  {
    this.domain = domain;
  }

  RMIServerContext getContext()
  {
    return server.getServerContext(domain, true);
  }

  /**
   * Reads one request from the connection's stream and answers it; an invocation runs on the
   * request thread pool.
   */
  void handleRequest(int command, ObjectInputStream in, RmiTransport transport, User user,
                     AddressContainer sender)
    throws IOException
  {
    long id = in.readLong();
    switch (command)
    {
      case RMIConnection.MESSAGE_LOOKUP_OBJECT:
        lookup(id, in.readUTF(), transport);
        break;
      case RMIConnection.MESSAGE_METHOD_INVOCATION:
        threadPool.launch(new Invocation(id, in, transport, user, sender));
        break;
      case RMIConnection.MESSAGE_RELEASE_OBJECT:
        release(in.readLong());
        reply(transport, RMIConnection.MESSAGE_RELEASE_OBJECT_RESPONSE, id, RMIConnection.MESSAGE_INVOCATION_OK, null);
        break;
      case RMIConnection.MESSAGE_BIND_OBJECT:
        bind(id, in.readUTF(), in.readBoolean(), RMIProtocol.readBlock(in), transport, user);
        break;
      case RMIConnection.MESSAGE_UNBIND_OBJECT:
        unbind(id, in.readUTF(), transport, user);
        break;
      case RMIConnection.MESSAGE_LIST_CONTEXT:
        list(id, in.readUTF(), transport);
        break;
      default:
        // class data is not served: the client must have the classes
        reply(transport, RMIConnection.MESSAGE_GET_CLASSDATA_RESPONSE, id, RMIConnection.MESSAGE_OBJECT_NOT_FOUND, null);
    }
  }

  private void lookup(long id, String name, RmiTransport transport) throws IOException
  {
    Object object;
    try
    {
      object = getContext().lookup(name);
    }
    catch (NameNotFoundException e)
    {
      reply(transport, RMIConnection.MESSAGE_LOOKUP_RESPONSE, id, RMIConnection.MESSAGE_OBJECT_NOT_FOUND, null);
      return;
    }
    catch (NamingException e)
    {
      replyException(transport, RMIConnection.MESSAGE_LOOKUP_RESPONSE, id, e);
      return;
    }
    byte[] data;
    try
    {
      data = RMIProtocol.marshal(object, this);
    }
    catch (IOException e)
    {
      replyException(transport, RMIConnection.MESSAGE_LOOKUP_RESPONSE, id,
                     new NamingException(name + " is neither remote nor serializable: " + e));
      return;
    }
    reply(transport, RMIConnection.MESSAGE_LOOKUP_RESPONSE, id, RMIConnection.MESSAGE_OBJECT_FOUND, data);
  }

  /**
   * The server's own names (java:comp/..., oc4j:internal/...) may not be changed over ORMI
   * (MESSAGE_NOT_ALLOWED); other names may be changed by the administrator and by users holding
   * RMIPermission "naming.modify" (else MESSAGE_FORBIDDEN).
   */
  private int checkNamingChange(User user, String name)
  {
    if (name.startsWith("java:comp/") || name.startsWith("oc4j:internal/"))
      return RMIConnection.MESSAGE_NOT_ALLOWED;
    if (!user.getName().equals(server.getUserManager().getAdminUser().getName())
        && !user.hasPermission(NAMING_PERMISSION))
      return RMIConnection.MESSAGE_FORBIDDEN;
    return RMIConnection.MESSAGE_BIND_SUCCEEDED;
  }

  private void bind(long id, String name, boolean rebind, byte[] data, RmiTransport transport, User user)
    throws IOException
  {
    int status = checkNamingChange(user, name);
    if (status != RMIConnection.MESSAGE_BIND_SUCCEEDED)
    {
      reply(transport, RMIConnection.MESSAGE_BIND_OBJECT_RESPONSE, id, status, null);
      return;
    }
    try
    {
      Object object = RMIProtocol.unmarshal(data, this, Thread.currentThread().getContextClassLoader());
      if (rebind)
        getContext().rebind(name, object);
      else
        getContext().bind(name, object);
      reply(transport, RMIConnection.MESSAGE_BIND_OBJECT_RESPONSE, id, RMIConnection.MESSAGE_BIND_SUCCEEDED, null);
    }
    catch (Exception e)
    {
      replyException(transport, RMIConnection.MESSAGE_BIND_OBJECT_RESPONSE, id, e);
    }
  }

  private void unbind(long id, String name, RmiTransport transport, User user) throws IOException
  {
    int status = checkNamingChange(user, name);
    if (status != RMIConnection.MESSAGE_BIND_SUCCEEDED)
    {
      reply(transport, RMIConnection.MESSAGE_UNBIND_OBJECT_RESPONSE, id, status, null);
      return;
    }
    try
    {
      getContext().unbind(name);
      reply(transport, RMIConnection.MESSAGE_UNBIND_OBJECT_RESPONSE, id, RMIConnection.MESSAGE_UNBIND_SUCCEEDED, null);
    }
    catch (NamingException e)
    {
      replyException(transport, RMIConnection.MESSAGE_UNBIND_OBJECT_RESPONSE, id, e);
    }
  }

  /**
   * Answers the names and class names below the name (a list of NameClassPair).
   */
  private void list(long id, String name, RmiTransport transport) throws IOException
  {
    List bindings = getContext().listBindingsBelow(name);
    ArrayList pairs = new ArrayList();
    for (int i = 0; i < bindings.size(); i++)
    {
      javax.naming.Binding binding = (javax.naming.Binding)bindings.get(i);
      pairs.add(new javax.naming.NameClassPair(binding.getName(), binding.getClassName()));
    }
    reply(transport, RMIConnection.MESSAGE_LIST_CONTEXT_RESPONSE, id, RMIConnection.MESSAGE_LIST_OK,
          RMIProtocol.marshal(pairs, null));
  }

  private void replyException(RmiTransport transport, int response, long id, Throwable t)
    throws IOException
  {
    byte[] data;
    try
    {
      data = RMIProtocol.marshal(t, this);
    }
    catch (IOException e)
    {
      data = RMIProtocol.marshal(new MarshalException(t.toString()), null);
    }
    reply(transport, response, id, RMIConnection.MESSAGE_EXCEPTION, data);
  }

  /**
   * Writes a response while holding the connection stream's lock. Nothing is written once the
   * connection has ended.
   */
  static void reply(RmiTransport transport, int response, long id, int status, byte[] data)
    throws IOException
  {
    RMIOutputStream out = transport.getObjectOutputStream();
    if (out == null)
      return;
    synchronized (out)
    {
      out.write(response);
      out.writeLong(id);
      out.write(status);
      RMIProtocol.writeBlock(out, data);
      out.flush();
    }
  }

  /**
   * Keeps a remote object for the client; the same object keeps its id, counted once more.
   */
  public synchronized RemoteReference export(Object remote)
  {
    Long id = (Long)ids.get(remote);
    Export entry;
    if (id == null)
    {
      id = new Long(nextId++);
      entry = new Export(remote, id.longValue());
      ids.put(remote, id);
      exported.put(id, entry);
    }
    else
    {
      entry = (Export)exported.get(id);
    }
    entry.count++;
    return entry.reference;
  }

  public synchronized Object resolve(RemoteReference reference) throws IOException
  {
    Export entry = (Export)exported.get(new Long(reference.objectId));
    if (entry == null)
      throw new NoSuchObjectException("No remote object " + reference.objectId);
    return entry.object;
  }

  synchronized void release(long objectId)
  {
    Long id = new Long(objectId);
    Export entry = (Export)exported.get(id);
    if (entry != null && --entry.count <= 0)
    {
      exported.remove(id);
      ids.remove(entry.object);
    }
  }

  synchronized void releaseAll()
  {
    exported.clear();
    ids.clear();
  }

  /**
   * The remote interfaces of the object's class and its superclasses.
   */
  static Class[] getRemoteInterfaces(Class type)
  {
    List result = new ArrayList();
    for (Class c = type; c != null; c = c.getSuperclass())
    {
      Class[] interfaces = c.getInterfaces();
      for (int i = 0; i < interfaces.length; i++)
      {
        if (Remote.class.isAssignableFrom(interfaces[i]) && !result.contains(interfaces[i]))
          result.add(interfaces[i]);
      }
    }
    return (Class[])result.toArray(new Class[result.size()]);
  }

  static String describe(Method method)
  {
    StringBuffer buffer = new StringBuffer(method.getName()).append('(');
    Class[] types = method.getParameterTypes();
    for (int i = 0; i < types.length; i++)
    {
      if (i > 0)
        buffer.append(',');
      buffer.append(types[i].getName());
    }
    return buffer.append(')').toString();
  }

  private static class Export
  {
    final Object object;
    final RemoteReference reference;
    int count;

    Export(Object object, long id)
    {
      this.object = object;
      Class[] interfaces = getRemoteInterfaces(object.getClass());
      String[] names = new String[interfaces.length];
      for (int i = 0; i < interfaces.length; i++)
        names[i] = interfaces[i].getName();
      this.reference = new RemoteReference(id, names);
    }
  }

  /**
   * One method invocation: read on the connection's thread, run on a request thread. The method
   * is named by the description written by the client (name and parameter types) and looked up
   * among the target's remote interfaces.
   */
  private class Invocation implements Runnable
  {
    private final long id;
    private final long objectId;
    private final String method;
    private final byte[] data;
    private final RmiTransport transport;
    private final User user;
    private final AddressContainer sender;

    Invocation(long id, ObjectInputStream in, RmiTransport transport, User user, AddressContainer sender)
      throws IOException
    {
      this.id = id;
      this.objectId = in.readLong();
      this.method = in.readUTF();
      this.data = RMIProtocol.readBlock(in);
      this.transport = transport;
      this.user = user;
      this.sender = sender;
    }

    public void run()
    {
      int command = RMIConnection.MESSAGE_INVOCATION_RESPONSE;
      Object result;
      boolean failed = false;
      try
      {
        Object target = resolve(new RemoteReference(objectId, null));
        RMIServerInterceptorContext metaContext =
          new RMIServerInterceptorContext(sender, server.getAccessRegionSet(), user);
        Object[] args = protocol.unmarshalRequest(RMIConnection.MESSAGE_METHOD_INVOCATION, data, metaContext,
                                                  ServerRmiMessageHandler.this,
                                                  target.getClass().getClassLoader());
        result = server.getThreadMediator().invoke(server, getContext(), target, findMethod(target), args);
      }
      catch (Throwable t)
      {
        result = t;
        failed = true;
      }
      finally
      {
        CommonThreadState.getCurrent().reset();
      }
      try
      {
        byte[] reply;
        try
        {
          reply = protocol.marshalReply(command, result, failed, ServerRmiMessageHandler.this);
        }
        catch (IOException e)
        {
          failed = true;
          reply = protocol.marshalReply(command, new MarshalException("Unable to send the result of " + method, e),
                                        true, null);
        }
        reply(transport, command, id, failed ? RMIConnection.MESSAGE_EXCEPTION : RMIConnection.MESSAGE_INVOCATION_OK, reply);
      }
      catch (IOException e)
      {
        s_logger.log(Level.FINE, "Unable to send the reply of " + method, e);
      }
    }

    private Method findMethod(Object target) throws NoSuchMethodException
    {
      Class[] interfaces = getRemoteInterfaces(target.getClass());
      for (int i = 0; i < interfaces.length; i++)
      {
        Method[] methods = interfaces[i].getMethods();
        for (int j = 0; j < methods.length; j++)
        {
          if (describe(methods[j]).equals(method))
            return methods[j];
        }
      }
      throw new NoSuchMethodException(method + " is not a remote method of " + target.getClass().getName());
    }
  }
}
