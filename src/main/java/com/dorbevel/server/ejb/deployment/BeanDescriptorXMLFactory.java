package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.logging.EJBDeploymentMessages;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads one bean's element of ejb-jar.xml and its entry of the Oracle descriptor into a
 * BeanDescriptor, and writes them back. The parse loops hand each child element (ejb-jar.xml) or
 * attribute (Oracle descriptor) to the parse method of the subclass, which passes what it does not
 * handle up to here.
 */
public abstract class BeanDescriptorXMLFactory
{
  /**
   * Parses the bean element (<session>, <entity>, ...) of ejb-jar.xml. A child element that no
   * factory handles is logged as ignored.
   */
  public void parseEJBJarXML(BeanDescriptor desc, Node rootNode)
    throws InstantiationException
  {
    validateBeanTypeOverridden(desc, rootNode, true);
    NodeList children = rootNode.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE && !parseEJBJarXMLNode(desc, child))
        EJBDeploymentMessages.warningIgnoredTag(rootNode.getNodeName(), child.getNodeName());
    }
  }

  /**
   * Parses the bean's entry of the Oracle descriptor (<session-deployment>, ...): each attribute,
   * then its <ejb-ref-mapping> children.
   */
  public void parseOracleEJBJarXML(BeanDescriptor desc, Node rootNode)
    throws InstantiationException
  {
    validateBeanTypeOverridden(desc, rootNode, false);
    NamedNodeMap attributes = rootNode.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++)
    {
      Node attribute = attributes.item(i);
      parseOracleEJBJarXMLAttribute(desc, attribute.getNodeName(), attribute.getNodeValue());
    }
    NodeList children = rootNode.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("ejb-ref-mapping"))
      {
        Element mapping = (Element) child;
        EJBReference reference = new EJBReference(mapping.getAttribute("name"), mapping.getAttribute("location"));
        reference.setRemoteServerRef("true".equalsIgnoreCase(mapping.getAttribute("remote-server-ref")));
        if (mapping.hasAttribute("jndi-properties-file"))
          reference.setJndiPropertiesFile(mapping.getAttribute("jndi-properties-file"));
        desc.getEJBReferences().add(reference);
      }
    }
  }

  protected boolean parseEJBJarXMLNode(BeanDescriptor desc, Node node)
    throws InstantiationException
  {
    String name = node.getNodeName();
    if (name.equals("ejb-name"))
      desc.setName(XMLUtils.getStringValue(node));
    else if (name.equals("description"))
      desc.setDescription(XMLUtils.getStringValue(node));
    else if (name.equals("display-name"))
      desc.setDisplayName(XMLUtils.getStringValue(node));
    else if (name.equals("ejb-class"))
      desc.setEJBClassName(XMLUtils.getStringValue(node));
    else
      return false;
    return true;
  }

  /**
   * "name" is the bean's key in the Oracle descriptor; any other attribute is not handled here.
   */
  protected boolean parseOracleEJBJarXMLAttribute(BeanDescriptor desc, String name, String value)
    throws InstantiationException
  {
    return name.equals("name");
  }

  /**
   * Fails when the bean's element in one descriptor is not of the bean's kind.
   */
  protected abstract void validateBeanTypeOverridden(BeanDescriptor descriptor, Node rootNode, boolean isEjbJar)
    throws InstantiationException;

  protected void failOnBeanTypeMismatch(BeanDescriptor descriptor, String nodeName, boolean isEjbJar)
    throws InstantiationException
  {
    String xmlFile = isEjbJar ? "ejb-jar.xml" : "orion-ejb-jar.xml";
    EJBDeploymentMessages.warningBeanTypeMismatch(descriptor, xmlFile, nodeName);
    throw new InvalidEJBAssemblyException("[" + descriptor.getContextId() + "] - The bean type has been redefined in " + xmlFile + " as <" + nodeName + ">");
  }

  protected void parseTransactionType(BeanDescriptor desc, String value)
    throws InstantiationException
  {
    if ("Container".equalsIgnoreCase(value))
      desc.setTransactionType(BeanDescriptor.TRANSACTION_TYPE_CONTAINER);
    else if ("Bean".equalsIgnoreCase(value))
      desc.setTransactionType(BeanDescriptor.TRANSACTION_TYPE_BEAN);
    else
      throw new InvalidEJBAssemblyException("Invalid <transaction-type>, type=" + value, "Appendix B.2");
  }

  protected String getTransactionTypeString(int transactionType)
  {
    return transactionType == BeanDescriptor.TRANSACTION_TYPE_BEAN ? "Bean" : "Container";
  }

  /**
   * "never" (any letter case) gives -1; anything else must be a number.
   */
  protected int parseNeverStringOrInt(String name, String value)
    throws InstantiationException
  {
    if ("never".equalsIgnoreCase(value))
      return -1;
    return XMLUtils.parseInt(name, value);
  }

  protected String getIntAsStringOrNever(int value)
  {
    return value == -1 ? "never" : String.valueOf(value);
  }

  protected void appendAttribute(String name, String value, StringBuffer attributes)
  {
    attributes.append(' ').append(name).append("=\"").append(XMLUtils.encode(value)).append('"');
  }

  /**
   * Writes <name>value</name> on its own line; nothing when value is null.
   */
  protected void writeTag(String name, String value, PrintWriter out, String indentation)
  {
    if (value != null)
      out.println(indentation + "<" + name + ">" + XMLUtils.encode(value) + "</" + name + ">");
  }

  protected String getOracleEJBJarXMLAttributes(BeanDescriptor desc)
  {
    StringBuffer attributes = new StringBuffer();
    appendAttribute("name", desc.getName(), attributes);
    return attributes.toString();
  }

  /**
   * The children of the bean's Oracle descriptor entry: its <ejb-ref-mapping> elements.
   */
  public void writeOracleEJBJarXML(BeanDescriptor desc, PrintWriter out, String indentation)
    throws IOException
  {
    for (Iterator i = desc.getEJBReferences().iterator(); i.hasNext();)
    {
      EJBReference reference = (EJBReference) i.next();
      StringBuffer attributes = new StringBuffer();
      appendAttribute("name", reference.getName(), attributes);
      appendAttribute("location", reference.getLocation(), attributes);
      if (reference.isRemoteServerRef())
        appendAttribute("remote-server-ref", "true", attributes);
      if (reference.getJndiPropertiesFile() != null)
        appendAttribute("jndi-properties-file", reference.getJndiPropertiesFile(), attributes);
      out.println(indentation + "  <ejb-ref-mapping" + attributes + "/>");
    }
  }

  /**
   * The children of the bean's ejb-jar.xml element, in the order the ejb-jar DTD gives.
   */
  public void writeEJBJarXML(BeanDescriptor descriptor, PrintWriter out, String indentation)
    throws IOException
  {
    String inner = indentation + "  ";
    writeTag("description", descriptor.getDescription(), out, inner);
    writeTag("display-name", descriptor.getDisplayName(), out, inner);
    writeTag("ejb-name", descriptor.getName(), out, inner);
    writeBeanSpecificEJBJarXMLTags(descriptor, out, inner);
  }

  protected void writeBeanSpecificEJBJarXMLTags(BeanDescriptor descriptor, PrintWriter out, String indentation)
    throws IOException
  {
    writeTag("ejb-class", descriptor.getEJBClassName(), out, indentation);
  }
}
