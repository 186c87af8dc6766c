package com.dorbevel.server;

import java.rmi.Remote;

/**
 * The server's transaction branch, published by RMIServer at oc4j:internal/serverXAResource. Its
 * members belong to its callers.
 */
public interface SubordinateXAResource extends Remote
{
}
