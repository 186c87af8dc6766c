package com.dorbevel.server.administration;

/**
 * Published by RMIServer at java:comp/ResourceFinder; its members belong to its callers.
 */
public interface ResourceFinder extends java.rmi.Remote
{
}
