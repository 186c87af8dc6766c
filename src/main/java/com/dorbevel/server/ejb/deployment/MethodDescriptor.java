/*
 * Reads a method element's name and parameter types from ejb-jar.xml. parseEjbJarXml replaces
 * whatever name the constructor was given.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A method named in a descriptor: <method-name> and, when given, the <method-param> types of
 * <method-params> (null when there is no <method-params>).
 */
public class MethodDescriptor
{
  private String name;
  private String[] parameterTypes;

  public MethodDescriptor(String name)
  {
    this.name = name;
  }

  public void parseEjbJarXml(Node node)
  {
    name = XMLUtils.getSubnodeValue(node, "method-name");
    // Without <method-params>, parameterTypes is left as it was (null for a new descriptor). An
    // empty <method-params> instead gives a zero-length array.
    Node params = XMLUtils.getSubnode(node, "method-params");
    if (params != null)
    {
      List types = new ArrayList();
      NodeList children = params.getChildNodes();
      for (int i = 0; i < children.getLength(); i++)
      {
        Node child = children.item(i);
        // Only <method-param> element children count; whitespace text between them is skipped. For
        // example, <method-params><method-param>int</method-param></method-params> gives {"int"}.
        if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("method-param"))
          types.add(XMLUtils.getStringValue(child));
      }
      parameterTypes = (String[]) types.toArray(new String[types.size()]);
    }
  }

  public String getName()
  {
    return name;
  }

  public String[] getParameterTypes()
  {
    return parameterTypes;
  }
}
