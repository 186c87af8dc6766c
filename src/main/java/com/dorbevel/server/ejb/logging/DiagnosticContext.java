package com.dorbevel.server.ejb.logging;

/**
 * Something a log message can name: the context id is the bracketed prefix of the EJB messages.
 */
public interface DiagnosticContext
{
  public String getContextId();
}
