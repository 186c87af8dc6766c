package com.dorbevel.server.rmi;

import com.dorbevel.server.ApplicationServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * An ApplicationServer started by a test from a config folder of its own, with ORMI on a free
 * loopback port, and the JNDI clients of the test.
 */
public class LoopbackServer
{
  public final ApplicationServer server;
  public final RMIServer rmi;

  /**
   * A remote object bound by the tests.
   */
  public interface Echo extends Remote
  {
    String echo(String text) throws RemoteException;

    Echo child() throws RemoteException;

    boolean isChild(Echo other) throws RemoteException;

    void fail(String message) throws IOException;
  }

  public static class EchoImpl implements Echo
  {
    private EchoImpl child;

    public String echo(String text)
    {
      // Includes the serving thread's name, so tests can see which thread ran the call.
      return "echo:" + text + " on " + Thread.currentThread().getName();
    }

    /**
     * Creates the child once under the lock and returns that same object afterwards, so isChild
     * can compare by identity.
     */
    public synchronized Echo child()
    {
      if (child == null)
        child = new EchoImpl();
      return child;
    }

    public boolean isChild(Echo other)
    {
      return other == child;
    }

    public void fail(String message) throws IOException
    {
      throw new IOException(message);
    }
  }

  public LoopbackServer(File home, String settings) throws Exception
  {
    File config = new File(home, "config");
    config.mkdirs();
    FileWriter out = new FileWriter(new File(config, "server.properties"));
    // Extra settings are appended after the defaults.
    out.write("ormi.address=127.0.0.1\normi.port=0\nadmin.user=admin\nadmin.password=welcome1\n"
              + "log.file=log/server.log\n" + settings);
    out.close();
    server = new ApplicationServer(config);
    server.start();
    rmi = server.getLocalRmiServer();
  }

  public String url()
  {
    return "ormi://127.0.0.1:" + getPort();
  }

  public int getPort()
  {
    return rmi.getPort();
  }

  public Context connect(String url, String user, String password) throws Exception
  {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
    env.put(Context.PROVIDER_URL, url);
    env.put(Context.SECURITY_PRINCIPAL, user);
    env.put(Context.SECURITY_CREDENTIALS, password);
    return new InitialContext(env);
  }

  public Context connect(String user, String password) throws Exception
  {
    return connect(url(), user, password);
  }

  /**
   * Stops the server and ends the process's ORMI client.
   */
  public void stop()
  {
    server.stop(true, "test done");
    if (RMIClient.instance != null)
      RMIClient.instance.destroy("test done");
  }
}
