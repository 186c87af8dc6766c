package com.dorbevel.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers for reading and writing descriptors.
 */
public class XMLUtils
{
  /**
   * Parses a descriptor file. The DTD a descriptor names is not fetched: it resolves to nothing.
   */
  public static Document getDocument(InputStream in)
    throws IOException, SAXException
  {
    try
    {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      builder.setEntityResolver(new EntityResolver()
      {
        public InputSource resolveEntity(String publicId, String systemId)
        {
          return new InputSource(new StringReader(""));
        }
      });
      return builder.parse(in);
    }
    catch (ParserConfigurationException e)
    {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * The node's text, trimmed; null when it has none.
   */
  public static String getStringValue(Node node)
  {
    String value = node.getTextContent();
    if (value == null)
      return null;
    value = value.trim();
    return value.length() == 0 ? null : value;
  }

  /**
   * The first child element of node with the given name, or null.
   */
  public static Node getSubnode(Node node, String name)
  {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
        return child;
    }
    return null;
  }

  /**
   * The text of the first child element with the given name, or null.
   */
  public static String getSubnodeValue(Node node, String name)
  {
    Node subnode = getSubnode(node, name);
    return subnode == null ? null : getStringValue(subnode);
  }

  public static int parseInt(String name, String value)
    throws InstantiationException
  {
    try
    {
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      throw new InstantiationException("Invalid value for " + name + ": '" + value + "' is not a number");
    }
  }

  /**
   * The node as XML text, as it stands in its document (no XML declaration).
   */
  public static String toString(Node node)
    throws IOException
  {
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      transformer.transform(new DOMSource(node), new StreamResult(out));
      return out.toString();
    }
    catch (TransformerException e)
    {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Escapes the characters that may not appear as such in XML text or attribute values.
   */
  public static String encode(String value)
  {
    StringBuffer result = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if (c == '<')
        result.append("&lt;");
      else if (c == '>')
        result.append("&gt;");
      else if (c == '&')
        result.append("&amp;");
      else if (c == '"')
        result.append("&quot;");
      else
        result.append(c);
    }
    return result.toString();
  }
}
