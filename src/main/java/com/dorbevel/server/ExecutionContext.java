package com.dorbevel.server;

/**
 * The application that a remote call on one of its contexts runs in (RMIServer.getExecutionContext).
 */
public interface ExecutionContext
{
}
