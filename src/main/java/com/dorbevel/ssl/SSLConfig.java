package com.dorbevel.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * The SSL settings of a secure listener: the key store holding the server's certificate and its
 * password. Server sockets are made through JSSE.
 */
public class SSLConfig
{
  private String keyStore;
  private String keyStorePassword;

  public SSLConfig(String keyStore, String keyStorePassword)
  {
    this.keyStore = keyStore;
    this.keyStorePassword = keyStorePassword;
  }

  /**
   * The class loader is used to find a key store that is not a file as a resource.
   */
  public ServerSocket createServerSocket(ClassLoader loader, InetAddress bindAddress, int port, int backlog)
    throws IOException
  {
    char[] password = keyStorePassword == null ? null : keyStorePassword.toCharArray();
    try
    {
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      InputStream in = openKeyStore(loader);
      try
      {
        store.load(in, password);
      }
      finally
      {
        in.close();
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(store, password);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), null, null);
      return (SSLServerSocket)context.getServerSocketFactory().createServerSocket(port, backlog, bindAddress);
    }
    catch (GeneralSecurityException e)
    {
      throw (IOException)new IOException("SSL setup failed for key store " + keyStore + ": " + e.getMessage()).initCause(e);
    }
  }

  private InputStream openKeyStore(ClassLoader loader)
    throws IOException
  {
    if (new java.io.File(keyStore).exists() || loader == null)
      return new FileInputStream(keyStore);
    InputStream in = loader.getResourceAsStream(keyStore);
    if (in == null)
      throw new IOException("Key store not found: " + keyStore);
    return in;
  }
}
