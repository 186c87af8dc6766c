/*
 * Adds the interface tags and JNDI location attributes to the parsing and writing its superclass
 * does. Each parse method handles its own names, hands any other name on to the superclass, and
 * returns true when it took the name itself. The write methods extend what the superclass
 * produces.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * The parts of beans that clients reach: their home and component interfaces in ejb-jar.xml, and
 * the JNDI locations of the Oracle descriptor.
 */
public abstract class ExposableBeanDescriptorXMLFactory extends BeanDescriptorXMLFactory
{
  /**
   * The cast requires an ExposableBeanDescriptor, so any other descriptor ends in a
   * ClassCastException. For a tag other than home, remote, local-home or local, the superclass's
   * answer is returned instead of true.
   */
  protected boolean parseEJBJarXMLNode(BeanDescriptor desc, Node node)
    throws InstantiationException
  {
    ExposableBeanDescriptor descriptor = (ExposableBeanDescriptor) desc;
    String name = node.getNodeName();
    if (name.equals("home"))
      descriptor.setHomeName(XMLUtils.getStringValue(node));
    else if (name.equals("remote"))
      descriptor.setRemoteName(XMLUtils.getStringValue(node));
    else if (name.equals("local-home"))
      descriptor.setLocalHomeName(XMLUtils.getStringValue(node));
    else if (name.equals("local"))
      descriptor.setLocalName(XMLUtils.getStringValue(node));
    else
      return super.parseEJBJarXMLNode(desc, node);
    return true;
  }

  /**
   * Only location and local-location are taken here; for example, location="ejb/Cart" makes
   * getLocation() return "ejb/Cart".
   */
  protected boolean parseOracleEJBJarXMLAttribute(BeanDescriptor desc, String name, String value)
    throws InstantiationException
  {
    ExposableBeanDescriptor descriptor = (ExposableBeanDescriptor) desc;
    if (name.equals("location"))
      descriptor.setLocation(value);
    else if (name.equals("local-location"))
      descriptor.setLocalLocation(value);
    else
      return super.parseOracleEJBJarXMLAttribute(desc, name, value);
    return true;
  }

  protected String getOracleEJBJarXMLAttributes(BeanDescriptor desc)
  {
    ExposableBeanDescriptor descriptor = (ExposableBeanDescriptor) desc;
    // The superclass's attributes come first and these follow. A null location adds nothing, so a
    // bean without JNDI locations writes only the inherited attributes.
    StringBuffer attributes = new StringBuffer(super.getOracleEJBJarXMLAttributes(desc));
    if (descriptor.getLocation() != null)
      appendAttribute("location", descriptor.getLocation(), attributes);
    if (descriptor.getLocalLocation() != null)
      appendAttribute("local-location", descriptor.getLocalLocation(), attributes);
    return attributes.toString();
  }

  /**
   * The interfaces come before the bean class that the superclass writes.
   */
  protected void writeBeanSpecificEJBJarXMLTags(BeanDescriptor desc, PrintWriter out, String indentation)
    throws IOException
  {
    ExposableBeanDescriptor descriptor = (ExposableBeanDescriptor) desc;
    // The order written is home, remote, local-home, local, then the superclass's tags.
    writeTag("home", descriptor.getHomeName(), out, indentation);
    writeTag("remote", descriptor.getRemoteName(), out, indentation);
    writeTag("local-home", descriptor.getLocalHomeName(), out, indentation);
    writeTag("local", descriptor.getLocalName(), out, indentation);
    super.writeBeanSpecificEJBJarXMLTags(desc, out, indentation);
  }
}
