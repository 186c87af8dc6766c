/*
 * Converts a legacy data-sources XML file into the connection-pool and managed-data-source form
 * and writes the result as a new file. The constructor does the whole job: it parses the input,
 * checks the root tag, builds an empty output document with newDocument, passes each legacy
 * data-source element to convert, and then writes the output with write. convert only appends to
 * the output's document element, so it needs a document that already has one, as newDocument
 * gives. Failures from parsing, parser setup, missing values and writing all surface as
 * ConfigException.
 */
package oracle.oc4j.sql.config;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.oc4j.configuration.ConfigException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Converts a legacy data-sources.xml, whose data-source elements hold the old-style settings as
 * attributes (class, name, location, pooled-location, xa-location, ejb-location, url,
 * connection-driver, username, password, source-location, xa-source-location), into the
 * connection-pool and managed-data-source form.
 */
public class ConvertLegacyConfig
{
  /**
   * Tag names for both files: ROOT is checked on the input and created as the output's root,
   * LEGACY_DATA_SOURCE is read, and the other three are written.
   */
  public static final String ROOT = "data-sources";
  public static final String LEGACY_DATA_SOURCE = "data-source";
  public static final String CONNECTION_POOL = "connection-pool";
  public static final String CONNECTION_FACTORY = "connection-factory";
  public static final String MANAGED_DATA_SOURCE = "managed-data-source";

  /**
   * Reads legacyFileName and writes its conversion to convertedFileName.
   */
  public ConvertLegacyConfig(String legacyFileName, String convertedFileName) throws ConfigException
  {
    // read refuses a path that is not an existing regular file before any parsing is tried.
    Document legacy = read(new File(legacyFileName));
    Element root = legacy.getDocumentElement();
    if (!ROOT.equals(root.getTagName()))
      throw new ConfigException(legacyFileName + " is not a data-sources file: its root element is <" + root.getTagName() + ">");

    Document converted = newDocument();
    // getElementsByTagName matches data-source elements at any depth below the root, in document
    // order, so nested ones are converted too and the output keeps their order.
    NodeList dataSources = root.getElementsByTagName(LEGACY_DATA_SOURCE);
    for (int i = 0; i < dataSources.getLength(); i++)
      convert((Element) dataSources.item(i), converted);
    // Writing happens only after every element has converted, so a ConfigException from any one of
    // them leaves no output file.
    write(converted, new File(convertedFileName));
  }

  /**
   * Adds to converted (a data-sources document) the connection-pool and managed-data-source of
   * one legacy data-source element.
   */
  public static void convert(Element legacyDataSource, Document converted) throws ConfigException
  {
    // In DOM, getAttribute returns an empty string for an absent attribute, which is why missing
    // values are tested with length() == 0 rather than null.
    String url = legacyDataSource.getAttribute("url");
    // The JNDI name prefers ejb-location over location: with ejb-location="jdbc/A" and
    // location="jdbc/B" the result is jdbc/A, and with only location="jdbc/B" it is jdbc/B.
    String jndiName = legacyDataSource.getAttribute("ejb-location");
    if (jndiName.length() == 0)
      jndiName = legacyDataSource.getAttribute("location");
    String name = legacyDataSource.getAttribute("name");
    // With no name attribute, the JNDI name becomes the pool and data-source name, so both output
    // elements can still refer to each other.
    if (name.length() == 0)
      name = jndiName;
    // The url is checked before the JNDI name, so an element missing both reports the missing url.
    if (url.length() == 0)
      throw new ConfigException("The data-source " + name + " has no url");
    if (jndiName.length() == 0)
      throw new ConfigException("The data-source with url " + url + " has neither an ejb-location nor a location");

    Element pool = converted.createElement(CONNECTION_POOL);
    pool.setAttribute("name", name);
    Element factory = converted.createElement(CONNECTION_FACTORY);
    // The factory class is connection-driver if that is set, and otherwise the class attribute.
    // The exception is the driver-manager data source class named here, which leaves factory-class
    // empty. For example, no connection-driver with class="x.Y" gives factory-class="x.Y".
    String factoryClass = legacyDataSource.getAttribute("connection-driver");
    if (factoryClass.length() == 0 && !"com.dorbevel.sql.DriverManagerDataSource".equals(legacyDataSource.getAttribute("class")))
      factoryClass = legacyDataSource.getAttribute("class");
    factory.setAttribute("factory-class", factoryClass);
    factory.setAttribute("url", url);
    // hasAttribute, unlike the length tests above, carries an explicitly empty username or
    // password across, and writes nothing when the attribute is absent. The legacy username
    // becomes the factory's user attribute.
    if (legacyDataSource.hasAttribute("username"))
      factory.setAttribute("user", legacyDataSource.getAttribute("username"));
    if (legacyDataSource.hasAttribute("password"))
      factory.setAttribute("password", legacyDataSource.getAttribute("password"));
    pool.appendChild(factory);

    // The managed data source uses the same name for itself and for the connection-pool-name it
    // points to, which ties it to the pool built above.
    Element managed = converted.createElement(MANAGED_DATA_SOURCE);
    managed.setAttribute("name", name);
    managed.setAttribute("connection-pool-name", name);
    managed.setAttribute("jndi-name", jndiName);

    // The pool is appended before its managed data source, so each pair sits together under the
    // root in input order.
    converted.getDocumentElement().appendChild(pool);
    converted.getDocumentElement().appendChild(managed);
  }

  /**
   * An empty data-sources document.
   */
  public static Document newDocument() throws ConfigException
  {
    // The document element created here is the one convert appends to.
    try
    {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      document.appendChild(document.createElement(ROOT));
      return document;
    }
    catch (ParserConfigurationException e)
    {
      throw new ConfigException("Cannot create a data-sources document", e);
    }
  }

  /**
   * Parses the whole file into a DOM. Parse errors, I/O errors and parser-configuration errors
   * each become a ConfigException that names the path.
   */
  public static Document read(File file) throws ConfigException
  {
    if (!file.isFile())
      throw new ConfigException("File not found: " + file.getPath());
    try
    {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }
    catch (SAXException e)
    {
      throw new ConfigException("Cannot parse " + file.getPath(), e);
    }
    catch (IOException e)
    {
      throw new ConfigException("Cannot read " + file.getPath(), e);
    }
    catch (ParserConfigurationException e)
    {
      throw new ConfigException("Cannot read " + file.getPath(), e);
    }
  }

  /**
   * Serializes the document to the file with indentation, wrapping any TransformerException in a
   * ConfigException.
   */
  public static void write(Document document, File file) throws ConfigException
  {
    // Whitespace text from a parsed file is dropped first. Otherwise the transformer's own
    // indentation would be added on top of the old line breaks. A document from newDocument has no
    // such nodes.
    removeWhitespace(document.getDocumentElement());
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      // Sets an indent width of two spaces for transformers that recognize this output property.
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      transformer.transform(new DOMSource(document), new StreamResult(file));
    }
    catch (TransformerException e)
    {
      throw new ConfigException("Cannot write " + file.getPath(), e);
    }
  }

  /**
   * Drops the whitespace text left from a parsed file, so the written file is indented once.
   */
  private static void removeWhitespace(Node node)
  {
    NodeList children = node.getChildNodes();
    // The loop walks backwards because removing a child shifts the later positions in the live
    // NodeList. For children [blank, element, blank], index 2 is removed, index 1 is recursed
    // into, and index 0 is removed, with no index skipped.
    for (int i = children.getLength() - 1; i >= 0; i--)
    {
      Node child = children.item(i);
      // Only text nodes that are entirely whitespace go. Text with content, comments and CDATA are
      // kept.
      if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
        node.removeChild(child);
      else if (child.getNodeType() == Node.ELEMENT_NODE)
        removeWhitespace(child);
    }
  }
}
