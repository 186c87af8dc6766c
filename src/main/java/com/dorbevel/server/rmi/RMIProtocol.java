package com.dorbevel.server.rmi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.util.TraceLogger;

/**
 * Marshals the data of ORMI messages. Objects travel as a block of bytes (its length, then the
 * bytes) holding their own object stream, so that an object that cannot be written spoils no
 * connection stream. The block of a method invocation and its reply starts with the contexts of
 * the sending side's interceptors (each under its identifier), which the receiving side's
 * interceptors of the same identifier process.
 */
public class RMIProtocol
{
  private static final Logger s_logger = TraceLogger.getLogger(RMIProtocol.class);

  private final RMIInterceptorManager m_manager;

  public RMIProtocol(RMIInterceptorManager manager)
  {
    m_manager = manager;
  }

  /**
   * Sending side of a request: the interceptors' contexts, then the arguments.
   */
  byte[] marshalRequest(int command, Object[] args, RemoteReference.Exporter exporter)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new RMIOutputStream(bytes, exporter);
    RMIInterceptor[] interceptors = m_manager.getInterceptors(command);
    Map contexts = new HashMap();
    for (int i = 0; i < interceptors.length; i++)
    {
      Object context = interceptors[i].processSendRequest();
      if (context != null)
        contexts.put(new Integer(interceptors[i].getIdentifier()), context);
    }
    writeContexts(out, contexts);
    out.writeObject(args);
    out.close();
    return bytes.toByteArray();
  }

  /**
   * Receiving side of a request: each interested interceptor processes the context sent under its
   * identifier (null when none was sent), then the arguments are read.
   */
  Object[] unmarshalRequest(int command, byte[] data, RMIInterceptorContext metaContext,
                            RemoteReference.Resolver resolver, ClassLoader loader)
    throws IOException, ClassNotFoundException
  {
    ObjectInputStream in = new RMIObjectInputStream(new ByteArrayInputStream(data), loader, resolver);
    Map contexts = readContexts(in);
    RMIInterceptor[] interceptors = m_manager.getInterceptors(command);
    for (int i = 0; i < interceptors.length; i++)
    {
      interceptors[i].processReceiveRequest(
        contexts.get(new Integer(interceptors[i].getIdentifier())), metaContext);
    }
    return (Object[])in.readObject();
  }

  /**
   * Sending side of a reply: the interceptors' reply contexts, then the result or the exception.
   * The interceptors hear of an exception first.
   */
  byte[] marshalReply(int command, Object value, boolean exception, RemoteReference.Exporter exporter)
    throws IOException
  {
    RMIInterceptor[] interceptors = m_manager.getInterceptors(command);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new RMIOutputStream(bytes, exporter);
    Map contexts = new HashMap();
    for (int i = 0; i < interceptors.length; i++)
    {
      if (exception)
      {
        try
        {
          interceptors[i].sendException((Throwable)value);
        }
        catch (InterceptorNotificationException e)
        {
          s_logger.log(Level.FINE, "Interceptor failed on sending an exception", e);
        }
      }
      Object context = interceptors[i].processSendReply();
      if (context != null)
        contexts.put(new Integer(interceptors[i].getIdentifier()), context);
    }
    writeContexts(out, contexts);
    out.writeObject(value);
    out.close();
    return bytes.toByteArray();
  }

  /**
   * Receiving side of a reply: the interceptors process their reply contexts and hear of an
   * exception; the result or exception is returned.
   */
  Object unmarshalReply(int command, byte[] data, boolean exception,
                        RemoteReference.Resolver resolver, ClassLoader loader)
    throws IOException, ClassNotFoundException
  {
    ObjectInputStream in = new RMIObjectInputStream(new ByteArrayInputStream(data), loader, resolver);
    Map contexts = readContexts(in);
    Object value = in.readObject();
    RMIInterceptor[] interceptors = m_manager.getInterceptors(command);
    for (int i = 0; i < interceptors.length; i++)
    {
      Integer id = new Integer(interceptors[i].getIdentifier());
      if (contexts.containsKey(id))
        interceptors[i].processReceiveReply(contexts.get(id));
      if (exception)
      {
        try
        {
          interceptors[i].receiveException((Throwable)value);
        }
        catch (InterceptorNotificationException e)
        {
          s_logger.log(Level.FINE, "Interceptor failed on receiving an exception", e);
        }
      }
    }
    return value;
  }

  private static void writeContexts(ObjectOutputStream out, Map contexts) throws IOException
  {
    out.writeInt(contexts.size());
    java.util.Iterator iter = contexts.entrySet().iterator();
    while (iter.hasNext())
    {
      Map.Entry entry = (Map.Entry)iter.next();
      out.writeInt(((Integer)entry.getKey()).intValue());
      out.writeObject(entry.getValue());
    }
  }

  private static Map readContexts(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    Map contexts = new HashMap();
    int count = in.readInt();
    for (int i = 0; i < count; i++)
    {
      Integer id = new Integer(in.readInt());
      contexts.put(id, in.readObject());
    }
    return contexts;
  }

  /**
   * A single object, such as a looked up one, with no interceptors involved.
   */
  static byte[] marshal(Object value, RemoteReference.Exporter exporter) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new RMIOutputStream(bytes, exporter);
    out.writeObject(value);
    out.close();
    return bytes.toByteArray();
  }

  static Object unmarshal(byte[] data, RemoteReference.Resolver resolver, ClassLoader loader)
    throws IOException, ClassNotFoundException
  {
    return new RMIObjectInputStream(new ByteArrayInputStream(data), loader, resolver).readObject();
  }

  static void writeBlock(ObjectOutputStream out, byte[] data) throws IOException
  {
    if (data == null)
    {
      out.writeInt(0);
      return;
    }
    out.writeInt(data.length);
    out.write(data);
  }

  static byte[] readBlock(DataInput in) throws IOException
  {
    byte[] data = new byte[in.readInt()];
    in.readFully(data);
    return data;
  }
}
