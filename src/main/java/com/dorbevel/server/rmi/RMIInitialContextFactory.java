package com.dorbevel.server.rmi;

/**
 * The name under which clients also name the ORMI context factory; it is
 * oracle.j2ee.rmi.RMIInitialContextFactory.
 */
public class RMIInitialContextFactory extends oracle.j2ee.rmi.RMIInitialContextFactory
{
}
