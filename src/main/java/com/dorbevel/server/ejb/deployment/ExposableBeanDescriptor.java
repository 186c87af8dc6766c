/*
 * Holds the class names of a bean's remote and local home and component interfaces, plus its
 * remote and local JNDI locations. ExposableBeanDescriptorXMLFactory fills the four names from
 * ejb-jar.xml tags and the two locations from Oracle descriptor attributes, then writes them back
 * out.
 */
package com.dorbevel.server.ejb.deployment;

/**
 * A bean that clients reach through its interfaces, bound at a JNDI location.
 */
public abstract class ExposableBeanDescriptor extends BeanDescriptor
{
  protected String homeName;
  protected String remoteName;
  protected String localHomeName;
  protected String localName;
  /**
   * location is the remote binding and localLocation the local one. Each stays null until set, and
   * the factory writes an attribute only for a non-null value.
   */
  protected String location;
  protected String localLocation;

  public ExposableBeanDescriptor(EJBPackage ejbPackage, int beanType)
  {
    super(ejbPackage, beanType);
  }

  public String getHomeName()
  {
    return homeName;
  }

  public void setHomeName(String homeName)
  {
    this.homeName = homeName;
  }

  public String getRemoteName()
  {
    return remoteName;
  }

  public void setRemoteName(String remoteName)
  {
    this.remoteName = remoteName;
  }

  public String getLocalHomeName()
  {
    return localHomeName;
  }

  public void setLocalHomeName(String localHomeName)
  {
    this.localHomeName = localHomeName;
  }

  public String getLocalName()
  {
    return localName;
  }

  public void setLocalName(String localName)
  {
    this.localName = localName;
  }

  public String getLocation()
  {
    return location;
  }

  public void setLocation(String location)
  {
    this.location = location;
  }

  public String getLocalLocation()
  {
    return localLocation;
  }

  public void setLocalLocation(String localLocation)
  {
    this.localLocation = localLocation;
  }
}
