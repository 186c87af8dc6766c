package com.dorbevel.server.administration;

/**
 * Published by RMIServer at java:comp/ApplicationClientConnector; its members belong to its
 * callers.
 */
public interface ApplicationClientConnector extends java.rmi.Remote
{
}
