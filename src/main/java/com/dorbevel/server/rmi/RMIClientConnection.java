/*
 * Runs the ORMI client side of one connection: open reads the server's greeting before the output
 * stream exists, then login writes the version, domain, user name and password and reads one
 * status. After login, each naming or method call registers a Call under a fresh id in pending,
 * writes its request while holding the output stream's lock, and waits on the Call. The
 * connection's own thread feeds processReceivedCommand, which reads each response and completes
 * the Call of its id. resetState fails every Call still waiting. Proxies made by resolve are
 * registered with a shared Cleaner whose Release sends a release message once the proxy is
 * unreachable.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.io.ClassLoaderObjectInputStream;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.cluster.ServerIdentification;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.Cleaner;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import oracle.oc4j.rmi.RmiCommandSource;
import oracle.oc4j.rmi.RmiTransport;

/**
 * The client end of one ORMI connection, logged in to one application of a server. Requests are
 * written by the calling threads, each under a new id, and the calling thread waits; this
 * connection's thread reads the responses and hands each to the call of its id. Remote objects
 * arrive as proxies; a proxy that is no longer used is released on the server.
 */
public class RMIClientConnection extends RMIConnection implements RemoteReference.Resolver
{
  /**
   * One Cleaner for every connection; its Release actions run on the Cleaner's thread, not on the
   * thread that made the proxy.
   */
  private static final Cleaner s_cleaner = Cleaner.create();

  private final RMIClient client;
  private final RmiTransport transport;
  private final String domain;
  private final RMIClientContext context;
  /**
   * Calls waiting for an answer, keyed by boxed id and guarded by this connection's monitor. Ids
   * start at 1, so the id 0 that release writes never matches a waiting call.
   */
  private final Map pending = new HashMap();
  private long nextId = 1;

  RMIClientConnection(RMIClient client, RmiTransport transport, String domain, RMIClientContext context)
  {
    super(client);
    this.client = client;
    this.transport = transport;
    this.domain = domain;
    this.context = context;
  }

  /**
   * Connects and reads the server's greeting: a refused address gets MESSAGE_BAD_IP.
   */
  private void open() throws IOException
  {
    transport.connect();
    transport.openInputStream();
    // The server speaks first, so the greeting is read before any output stream is opened.
    int greeting = transport.getObjectInputStream().readInt();
    if (greeting == MESSAGE_BAD_IP)
    {
      transport.disconnect("Address refused");
      throw new IOException("The ORMI server at " + transport +
                            " does not allow connections from this client's address");
    }
    // The output stream is opened only once the greeting is accepted, so a refused address leaves
    // no stream to write to.
    transport.openOutputStream();
  }

  /**
   * Logs in; a refused login is an RMILoginFailedException, a failure to connect a
   * CommunicationException with the cause as root cause, another I/O failure a NamingException
   * with it as root cause.
   */
  void login(String userName, String password) throws NamingException
  {
    try
    {
      open();
      RMIOutputStream out = transport.getObjectOutputStream();
      // The login fields go in this order: version, domain, user, password. A null value is sent
      // as an empty string.
      out.writeInt(RMIServerConnection.ORMI_VERSION);
      out.writeUTF(domain == null ? "" : domain);
      out.writeUTF(userName == null ? "" : userName);
      out.writeUTF(password == null ? "" : password);
      out.flush();
      int status = transport.getObjectInputStream().readInt();
      if (status == MESSAGE_INVALID_LOGIN)
      {
        transport.disconnect("Invalid login");
        throw new RMILoginFailedException("Invalid username or password for " + transport +
                                          (domain == null ? "" : "/" + domain));
      }
      // Any other answer becomes an IOException, which the catch below turns into a disconnect and
      // a NamingException.
      if (status != MESSAGE_LOGIN_OK)
        throw new IOException("Unexpected ORMI login answer: " + status);
    }
    catch (IOException e)
    {
      transport.disconnect(e.getMessage());
      throw namingException(e);
    }
  }

  /**
   * Asks the server for the servers that hold the application (lookup: URLs).
   */
  static ServerIdentification[] readClusterAvailability(RMIClient client, RmiTransport transport, String application)
    throws IOException
  {
    // A short-lived connection with the application as its domain and no context: it is never
    // logged in or added to the client, and the finally block disconnects it whether or not the
    // read succeeds.
    RMIClientConnection connection = new RMIClientConnection(client, transport, application, null);
    try
    {
      connection.open();
      RMIOutputStream out = transport.getObjectOutputStream();
      out.writeInt(PROTOCOL_CLUSTERAVAILABILITYLOOKUP);
      out.writeUTF(application == null ? "" : application);
      out.flush();
      ObjectInputStream in = transport.getObjectInputStream();
      // The answer is a compressed count followed by that many server records.
      ServerIdentification[] servers = new ServerIdentification[IOUtils.readCompressedInt(in)];
      for (int i = 0; i < servers.length; i++)
        servers[i] = ServerIdentification.read(in);
      return servers;
    }
    finally
    {
      transport.disconnect("Cluster lookup done");
    }
  }

  static NamingException namingException(Throwable e)
  {
    // A refused TCP connection becomes a CommunicationException so that callers can tell an
    // unreachable server from other failures. The message is kept and the original becomes the
    // root cause.
    NamingException ne = e instanceof ConnectException
      ? new CommunicationException(e.getMessage())
      : new NamingException(e.getMessage());
    ne.setRootCause(e);
    return ne;
  }

  Object lookup(String name) throws NamingException
  {
    try
    {
      // The call is registered before the request is written; otherwise a fast response would find
      // no pending entry, be dropped, and leave the caller waiting forever.
      Call call = newCall();
      RMIOutputStream out = getOutputStream();
      // Holding the stream's lock keeps one request's fields together when several threads share
      // the connection.
      synchronized (out)
      {
        writeCommandByte(out, MESSAGE_LOOKUP_OBJECT);
        out.writeLong(call.id);
        out.writeUTF(name);
        out.flush();
      }
      // Blocks until the connection thread completes the call or resetState fails it; an interrupt
      // surfaces as an InterruptedIOException and is wrapped below.
      call.await();
      // Not found is checked before unmarshalling because that answer needs no data.
      if (call.status == MESSAGE_OBJECT_NOT_FOUND)
        throw new NameNotFoundException(name + " not found");
      // The thread's context loader resolves classes, and this connection, as Resolver, turns
      // remote references into proxies.
      Object value = RMIProtocol.unmarshal(call.data, this, getClassLoader());
      if (call.status == MESSAGE_EXCEPTION)
        throw asNamingException((Throwable)value);
      return value;
    }
    catch (IOException e)
    {
      throw namingException(e);
    }
    catch (ClassNotFoundException e)
    {
      throw namingException(e);
    }
  }

  void bind(String name, Object object, boolean rebind) throws NamingException
  {
    try
    {
      // The object is marshalled before a call is registered, so a marshalling failure leaves
      // nothing in pending.
      byte[] data = RMIProtocol.marshal(object, null);
      Call call = newCall();
      RMIOutputStream out = getOutputStream();
      synchronized (out)
      {
        writeCommandByte(out, MESSAGE_BIND_OBJECT);
        out.writeLong(call.id);
        out.writeUTF(name);
        out.writeBoolean(rebind);
        RMIProtocol.writeBlock(out, data);
        out.flush();
      }
      call.await();
      // A successful status returns silently; only the statuses tested in checkNamingChange raise.
      checkNamingChange(call, name);
    }
    catch (IOException e)
    {
      throw namingException(e);
    }
    catch (ClassNotFoundException e)
    {
      throw namingException(e);
    }
  }

  void unbind(String name) throws NamingException
  {
    try
    {
      Call call = newCall();
      RMIOutputStream out = getOutputStream();
      synchronized (out)
      {
        writeCommandByte(out, MESSAGE_UNBIND_OBJECT);
        out.writeLong(call.id);
        out.writeUTF(name);
        out.flush();
      }
      call.await();
      checkNamingChange(call, name);
    }
    catch (IOException e)
    {
      throw namingException(e);
    }
    catch (ClassNotFoundException e)
    {
      throw namingException(e);
    }
  }

  private void checkNamingChange(Call call, String name)
    throws NamingException, IOException, ClassNotFoundException
  {
    if (call.status == MESSAGE_NOT_ALLOWED)
      throw new NoPermissionException("Not allowed to change " + name + ": it is one of the server's own names");
    if (call.status == MESSAGE_FORBIDDEN)
      throw new NoPermissionException("Forbidden to change " + name + " for this user");
    if (call.status == MESSAGE_EXCEPTION)
      throw asNamingException((Throwable)RMIProtocol.unmarshal(call.data, this, getClassLoader()));
  }

  /**
   * The names and class names (NameClassPair) below the name.
   */
  List list(String name) throws NamingException
  {
    try
    {
      Call call = newCall();
      RMIOutputStream out = getOutputStream();
      synchronized (out)
      {
        writeCommandByte(out, MESSAGE_LIST_CONTEXT);
        out.writeLong(call.id);
        out.writeUTF(name);
        out.flush();
      }
      call.await();
      Object value = RMIProtocol.unmarshal(call.data, this, getClassLoader());
      if (call.status == MESSAGE_EXCEPTION)
        throw asNamingException((Throwable)value);
      return (List)value;
    }
    catch (IOException e)
    {
      throw namingException(e);
    }
    catch (ClassNotFoundException e)
    {
      throw namingException(e);
    }
  }

  /**
   * Calls the method on the server's object; the server's exception is thrown here, a failure
   * of the connection is a RemoteException.
   */
  Object invoke(RemoteReference reference, Method method, Object[] args) throws Throwable
  {
    Object value;
    Call call;
    try
    {
      // A proxy handler receives null args for a method with no parameters, so an empty array is
      // marshalled in that case.
      byte[] data = getProtocol().marshalRequest(MESSAGE_METHOD_INVOCATION,
                                                 args == null ? new Object[0] : args, null);
      call = newCall();
      RMIOutputStream out = getOutputStream();
      synchronized (out)
      {
        writeCommandByte(out, MESSAGE_METHOD_INVOCATION);
        out.writeLong(call.id);
        // The object id picks the server object, and the describe string picks its method.
        out.writeLong(reference.objectId);
        out.writeUTF(ServerRmiMessageHandler.describe(method));
        RMIProtocol.writeBlock(out, data);
        out.flush();
      }
      call.await();
      // unmarshalReply is told whether the data holds an exception rather than a return value.
      value = getProtocol().unmarshalReply(MESSAGE_INVOCATION_RESPONSE, call.data,
                                           call.status == MESSAGE_EXCEPTION, this, getClassLoader());
    }
    catch (IOException e)
    {
      throw new RemoteException("ORMI call " + method.getName() + " failed: " + e.getMessage(), e);
    }
    // The server's exception is rethrown outside the try, so an IOException raised by the remote
    // method reaches the caller unchanged instead of being wrapped as a RemoteException.
    if (call.status == MESSAGE_EXCEPTION)
      throw (Throwable)value;
    return value;
  }

  /**
   * Tells the server that the client no longer uses the object; no answer is awaited.
   */
  void release(long objectId)
  {
    // Runs on the Cleaner's thread with no caller to report to, so a missing stream or a write
    // failure is silently ignored.
    RMIOutputStream out = transport.getObjectOutputStream();
    if (out == null)
      return;
    try
    {
      synchronized (out)
      {
        writeCommandByte(out, MESSAGE_RELEASE_OBJECT);
        // Id 0 belongs to no Call, so any answer the server sends is dropped in
        // processReceivedCommand.
        out.writeLong(0);
        out.writeLong(objectId);
        out.flush();
      }
    }
    catch (IOException e)
    {
      // the connection ended: the server released everything
    }
  }

  /**
   * A proxy of the reference's remote interfaces, released on the server once unreachable here.
   */
  public Object resolve(RemoteReference reference) throws IOException
  {
    ClassLoader loader = getClassLoader();
    Class[] interfaces = new Class[reference.interfaceNames.length];
    try
    {
      // Interfaces are loaded without being initialized.
      for (int i = 0; i < interfaces.length; i++)
        interfaces[i] = Class.forName(reference.interfaceNames[i], false, loader);
    }
    catch (ClassNotFoundException e)
    {
      // The Resolver contract allows only IOException, so a missing class is wrapped with its
      // cause kept.
      throw (IOException)new IOException("Remote interface not found: " + e.getMessage()).initCause(e);
    }
    Object proxy = Proxy.newProxyInstance(loader, interfaces, new RemoteInvocationHandler(this, reference));
    // The Release holds only the connection and the id; if it referenced the proxy, the proxy
    // would stay reachable and would never be cleaned.
    s_cleaner.register(proxy, new Release(this, reference.objectId));
    return proxy;
  }

  private ClassLoader getClassLoader()
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    // Without a context loader, the loader of this class is used.
    return loader != null ? loader : RMIClientConnection.class.getClassLoader();
  }

  private static NamingException asNamingException(Throwable t)
  {
    // A NamingException passes through unchanged; anything else is wrapped, with its toString as
    // the message and itself as the root cause.
    if (t instanceof NamingException)
      return (NamingException)t;
    NamingException ne = new NamingException(t.toString());
    ne.setRootCause(t);
    return ne;
  }

  private RMIOutputStream getOutputStream() throws IOException
  {
    RMIOutputStream out = transport.getObjectOutputStream();
    if (out == null)
      throw new IOException("Not connected: " + transport.getDisconnectMessage());
    return out;
  }

  private synchronized Call newCall()
  {
    // Synchronized on the same monitor as the pending removals, so the id increment and the
    // insertion cannot interleave with a response or a reset.
    Call call = new Call(nextId++);
    pending.put(new Long(call.id), call);
    return call;
  }

  protected RmiCommandSource.MessageIn receiveInputMessage() throws IOException
  {
    return transport.receiveMessage();
  }

  /**
   * A response goes to the waiting call of its id; any other command is one of the ORMI commands
   * (a disconnect from the server).
   */
  public void processReceivedCommand(int command, ClassLoaderObjectInputStream in) throws IOException
  {
    if (isResponse(command))
    {
      // The id, status and block are read in full even when no call matches, which keeps the
      // stream aligned for the next message.
      long id = in.readLong();
      int status = readStatus(in);
      byte[] data = RMIProtocol.readBlock(in);
      Call call;
      synchronized (this)
      {
        // The call is removed under the lock and completed outside it, because Call has its own
        // monitor for waking the waiter.
        call = (Call)pending.remove(new Long(id));
      }
      // The call is null for id 0 or for a call already failed by resetState.
      if (call != null)
        call.complete(status, data);
    }
    else
    {
      handleOrmiCommand(command, in);
    }
  }

  private static boolean isResponse(int command)
  {
    for (int i = 0; i < ORMI_RESPONSES.length; i++)
    {
      if (command == ORMI_RESPONSES[i])
        return true;
    }
    return false;
  }

  /**
   * The server's reason is kept before the streams close, so that a call made meanwhile reports
   * it.
   */
  protected void receiveDisconnect(String message)
  {
    transport.setDisconnectMessage(message);
    super.receiveDisconnect(message);
  }

  /**
   * Every waiting call fails with the reason.
   */
  protected void resetState(String disconnectMessage)
  {
    super.resetState(disconnectMessage);
    List calls;
    // Waiting calls are copied and cleared under the lock, then failed outside it; a late response
    // then finds no entry.
    synchronized (this)
    {
      calls = new ArrayList(pending.values());
      pending.clear();
    }
    for (Iterator iter = calls.iterator(); iter.hasNext(); )
      ((Call)iter.next()).fail(disconnectMessage);
    // The client also removes the connection from its context.
    client.removeConnection(this);
  }

  protected RmiTransport getTransport()
  {
    return transport;
  }

  protected boolean isDisconnectOnInterrupt()
  {
    return false;
  }

  protected void initializeConnectionThread()
  {
  }

  protected String getConnectionThreadName(Thread thread)
  {
    return "RMIClientConnection " + transport;
  }

  protected boolean mayStartConnectionThread()
  {
    return true;
  }

  protected void receiveDomainSetting(String domainName)
  {
  }

  RMIClientContext getContext()
  {
    return context;
  }

  public String toString()
  {
    return "RMIClientConnection[" + transport + (domain == null ? "" : "/" + domain) + "]";
  }

  /**
   * One request waiting for its response.
   */
  static class Call
  {
    final long id;
    /**
     * A status of -1 means no answer has arrived yet; await waits while the status is negative and
     * no failure is set.
     */
    int status = -1;
    byte[] data;
    String failure;

    Call(long id)
    {
      this.id = id;
    }

    synchronized void complete(int status, byte[] data)
    {
      this.status = status;
      this.data = data;
      notifyAll();
    }

    synchronized void fail(String reason)
    {
      // A null reason becomes a default message so that failure is non-null and await stops
      // waiting.
      failure = reason == null ? "Connection lost" : reason;
      notifyAll();
    }

    synchronized void await() throws IOException
    {
      // The loop also absorbs spurious wakeups.
      while (status < 0 && failure == null)
      {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          throw new java.io.InterruptedIOException("Interrupted while waiting for the server");
        }
      }
      // A completed status takes priority: if complete ran before fail, the status is 0 or higher
      // and await returns normally.
      if (status < 0)
        throw new IOException("Disconnected: " + failure);
    }
  }

  /**
   * Releases a proxy's object; holds no reference to the proxy.
   */
  static class Release implements Runnable
  {
    private final RMIClientConnection connection;
    private final long objectId;

    Release(RMIClientConnection connection, long objectId)
    {
      this.connection = connection;
      this.objectId = objectId;
    }

    public void run()
    {
      connection.release(objectId);
    }
  }
}
