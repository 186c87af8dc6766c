package com.dorbevel.server.rmi;

import java.io.IOException;

import javax.naming.NamingException;

/**
 * Sends the naming changes of one server to the other servers of its cluster. Nothing in the
 * project sets one on the RMIServer, so naming changes stay local.
 */
public interface JndiNamespaceReplicationService
{
  void sendContextValueUpdate(String contextName, String name, RMIBinding binding)
    throws IOException, NamingException;

  void sendUnbind(String contextName, String name)
    throws IOException, NamingException;

  void sendRename(String contextName, String oldName, String newName)
    throws IOException, NamingException;
}
