package com.dorbevel.server.ejb.deployment;

/**
 * An <ejb-ref-mapping> of an Oracle descriptor: the reference's name, the JNDI location it maps
 * to, and, for a bean of another server, the jndi.properties file whose settings reach it.
 */
public class EJBReference
{
  private String name;
  private String location;
  private boolean remoteServerRef;
  private String jndiPropertiesFile;

  public EJBReference(String name, String location)
  {
    this.name = name;
    this.location = location;
  }

  public String getName()
  {
    return name;
  }

  public String getLocation()
  {
    return location;
  }

  public boolean isRemoteServerRef()
  {
    return remoteServerRef;
  }

  public void setRemoteServerRef(boolean remoteServerRef)
  {
    this.remoteServerRef = remoteServerRef;
  }

  public String getJndiPropertiesFile()
  {
    return jndiPropertiesFile;
  }

  public void setJndiPropertiesFile(String jndiPropertiesFile)
  {
    this.jndiPropertiesFile = jndiPropertiesFile;
  }
}
