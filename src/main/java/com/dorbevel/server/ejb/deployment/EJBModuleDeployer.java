package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationConfig;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.logging.EJBDeploymentMessages;
import com.dorbevel.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The deploy-time step of an EJB module: its session beans are parsed from META-INF/ejb-jar.xml
 * and the matching <session-deployment> entries of META-INF/orion-ejb-jar.xml through
 * SessionBeanDescriptorXMLFactory, and both descriptors are written again. Beans of other kinds
 * and the other parts of the descriptors are copied as they stand.
 */
public class EJBModuleDeployer
{
  /** The -deploymentDirectory value that writes the descriptors inside the module itself. */
  public static final String NONE = "[NONE]";

  private static final String EJB_JAR_XML = "META-INF/ejb-jar.xml";
  private static final String ORACLE_EJB_JAR_XML = "META-INF/orion-ejb-jar.xml";

  /**
   * The EJB step of starting a deployed application: each EJB module (its uri in the unpacked
   * application folder) is deployed as deploy() says, with the application's -deploymentDirectory
   * or else defaultDirectory, and added to a new EJBContainer over the application's class loader.
   * A fault fails the start with its message.
   */
  public static EJBContainer deployModules(Application application, File applicationDirectory, List moduleUris, File defaultDirectory, ClassLoader classLoader)
    throws InstantiationException
  {
    EJBContainer container = new EJBContainer(classLoader);
    for (int i = 0; i < moduleUris.size(); i++)
    {
      String uri = (String) moduleUris.get(i);
      try
      {
        container.addEJBPackage(uri, deploy(application.getName(), new File(applicationDirectory, uri), application.getConfig().getDeploymentDirectory(), defaultDirectory));
      }
      catch (Exception e)
      {
        EJBDeploymentMessages.severeDeploymentFailure(application, e);
        if (e instanceof InstantiationException)
          throw (InstantiationException) e;
        throw new InstantiationException("[" + application.getName() + ":" + uri + "] Unable to deploy EJB module: " + e);
      }
    }
    return container;
  }

  /**
   * -updateEJBModule: the archive is read (one that cannot be read fails with the application
   * left as it is), the application stopped, the module's jar in its unpacked folder replaced
   * by the archive (moved when owned, else copied), and the application started again, which
   * parses and writes the module's descriptors again.
   */
  public static void updateModule(Application application, String moduleName, File archive, boolean owned)
    throws IOException, InstantiationException
  {
    ApplicationConfig config = application.getConfig();
    List modules = config.getModules();
    boolean found = false;
    for (int i = 0; modules != null && i < modules.size(); i++)
    {
      ApplicationConfig.Module module = (ApplicationConfig.Module) modules.get(i);
      found |= module.type.equals("ejb") && module.uri.equals(moduleName);
    }
    if (!found)
      throw new InstantiationException("No EJB module " + moduleName + " in application " + application.getName());
    InputStream in = new FileInputStream(archive);
    Map files = new HashMap();
    try
    {
      files.put(moduleName, readAll(in));
    }
    finally
    {
      in.close();
    }
    application.stop();
    writeFiles(config.getDirectory(), files);
    if (owned)
      archive.delete();
    application.start();
  }

  /**
   * Parses the module (an unpacked folder or a jar) and writes ejb-jar.xml and orion-ejb-jar.xml
   * into deploymentDirectory/application/module/ (defaultDirectory when deploymentDirectory is
   * null), or, for "[NONE]", orion-ejb-jar.xml into the module's META-INF. A descriptor fault throws
   * InstantiationException with its message.
   */
  public static EJBPackage deploy(String applicationName, File module, String deploymentDirectory, File defaultDirectory)
    throws IOException, SAXException, InstantiationException
  {
    Document ejbJar = readDescriptor(module, EJB_JAR_XML);
    if (ejbJar == null)
      throw new InvalidEJBAssemblyException("[" + applicationName + ":" + module.getName() + "] Missing " + EJB_JAR_XML + " in EJB module " + module);
    Document oracleEjbJar = readDescriptor(module, ORACLE_EJB_JAR_XML);
    EJBPackage pkg = parse(module.getName(), ejbJar, oracleEjbJar);
    pkg.setSource(module);

    StringWriter ejbJarText = new StringWriter();
    PrintWriter out = new PrintWriter(ejbJarText);
    writeEJBJarXML(pkg, ejbJar, out);
    out.flush();
    StringWriter oracleText = new StringWriter();
    out = new PrintWriter(oracleText);
    writeOracleEJBJarXML(pkg, oracleEjbJar, out);
    out.flush();

    Map files = new HashMap();
    File target;
    if (NONE.equals(deploymentDirectory))
    {
      // Inside the module its own ejb-jar.xml stays the source, as the written one holds only what
      // the factories read; the Oracle descriptor is replaced.
      target = module;
      files.put(ORACLE_EJB_JAR_XML, oracleText.toString().getBytes("UTF-8"));
      if (module.isDirectory())
        writeFiles(module, files);
      else
        replaceJarEntries(module, files);
    }
    else
    {
      target = new File(new File(deploymentDirectory != null ? new File(deploymentDirectory) : defaultDirectory, applicationName), module.getName());
      files.put("ejb-jar.xml", ejbJarText.toString().getBytes("UTF-8"));
      files.put("orion-ejb-jar.xml", oracleText.toString().getBytes("UTF-8"));
      writeFiles(target, files);
    }
    EJBDeploymentMessages.infoEJBModuleDeployed(applicationName, module.getName(), module.getPath(), target.getPath());
    return pkg;
  }

  /**
   * Reads the session beans of the descriptors into a new EJBPackage.
   */
  public static EJBPackage parse(String moduleName, Document ejbJar, Document oracleEjbJar)
    throws InstantiationException
  {
    Element root = ejbJar.getDocumentElement();
    EJBPackage pkg = new EJBPackage(moduleName, root.getAttribute("version"));
    Map oracleEntries = new HashMap();
    Node oracleBeans = oracleEjbJar == null ? null : XMLUtils.getSubnode(oracleEjbJar.getDocumentElement(), "enterprise-beans");
    if (oracleBeans != null)
    {
      NodeList entries = oracleBeans.getChildNodes();
      for (int i = 0; i < entries.getLength(); i++)
      {
        if (entries.item(i).getNodeType() == Node.ELEMENT_NODE)
          oracleEntries.put(((Element) entries.item(i)).getAttribute("name"), entries.item(i));
      }
    }

    SessionBeanDescriptorXMLFactory factory = SessionBeanDescriptorXMLFactory.getInstance();
    boolean anyBean = false;
    Node beans = XMLUtils.getSubnode(root, "enterprise-beans");
    NodeList children = beans == null ? null : beans.getChildNodes();
    for (int i = 0; children != null && i < children.getLength(); i++)
    {
      Node child = children.item(i);
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;
      anyBean = true;
      if (!child.getNodeName().equals("session"))
        continue;
      SessionBeanDescriptor desc = new SessionBeanDescriptor(pkg);
      factory.parseEJBJarXML(desc, child);
      if (desc.getBeanType() == BeanDescriptor.SESSION)
        EJBDeploymentMessages.warningMissingSessionBeanType(pkg, desc.getName());
      Node entry = (Node) oracleEntries.get(desc.getName());
      if (entry != null)
        factory.parseOracleEJBJarXML(desc, entry);
      pkg.getBeans().add(desc);
    }
    if (!anyBean)
      EJBDeploymentMessages.warningGetBeansFromEJBModule(pkg);
    return pkg;
  }

  /**
   * ejb-jar.xml with the parsed session beans written by the factory, in their places.
   */
  public static void writeEJBJarXML(EJBPackage pkg, Document ejbJar, PrintWriter out)
    throws IOException
  {
    Element root = ejbJar.getDocumentElement();
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.println("<ejb-jar" + getAttributes(root) + ">");
    NodeList children = root.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;
      if (!child.getNodeName().equals("enterprise-beans"))
      {
        out.println("  " + XMLUtils.toString(child));
        continue;
      }
      out.println("  <enterprise-beans>");
      Iterator sessions = pkg.getBeans().iterator();
      NodeList beans = child.getChildNodes();
      for (int j = 0; j < beans.getLength(); j++)
      {
        Node bean = beans.item(j);
        if (bean.getNodeType() != Node.ELEMENT_NODE)
          continue;
        if (bean.getNodeName().equals("session"))
          SessionBeanDescriptorXMLFactory.getInstance().writeEJBJarXML((BeanDescriptor) sessions.next(), out, "    ");
        else
          out.println("    " + XMLUtils.toString(bean));
      }
      out.println("  </enterprise-beans>");
    }
    out.println("</ejb-jar>");
  }

  /**
   * orion-ejb-jar.xml with a <session-deployment> for each parsed session bean, then the other
   * entries of the module's own orion-ejb-jar.xml, when it has one.
   */
  public static void writeOracleEJBJarXML(EJBPackage pkg, Document oracleEjbJar, PrintWriter out)
    throws IOException
  {
    Element root = oracleEjbJar == null ? null : oracleEjbJar.getDocumentElement();
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.println("<orion-ejb-jar" + (root == null ? "" : getAttributes(root)) + ">");
    out.println("  <enterprise-beans>");
    Set written = new HashSet();
    for (Iterator i = pkg.getBeans().iterator(); i.hasNext();)
    {
      BeanDescriptor desc = (BeanDescriptor) i.next();
      SessionBeanDescriptorXMLFactory.getInstance().writeOracleEJBJarXML(desc, out, "    ");
      written.add(desc.getName());
    }
    Node oracleBeans = root == null ? null : XMLUtils.getSubnode(root, "enterprise-beans");
    NodeList entries = oracleBeans == null ? null : oracleBeans.getChildNodes();
    for (int i = 0; entries != null && i < entries.getLength(); i++)
    {
      Node entry = entries.item(i);
      if (entry.getNodeType() == Node.ELEMENT_NODE && !written.contains(((Element) entry).getAttribute("name")))
        out.println("    " + XMLUtils.toString(entry));
    }
    out.println("  </enterprise-beans>");
    NodeList children = root == null ? null : root.getChildNodes();
    for (int i = 0; children != null && i < children.getLength(); i++)
    {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE && !child.getNodeName().equals("enterprise-beans"))
        out.println("  " + XMLUtils.toString(child));
    }
    out.println("</orion-ejb-jar>");
  }

  /**
   * A jar of the home and remote interface classes of the modules' beans: what a remote client of
   * this server needs, as its calls go through dynamic proxies of those interfaces.
   */
  public static byte[] createClientJar(Collection packages)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    JarOutputStream jar = new JarOutputStream(bytes);
    Set written = new HashSet();
    for (Iterator i = packages.iterator(); i.hasNext();)
    {
      EJBPackage pkg = (EJBPackage) i.next();
      for (Iterator j = pkg.getBeans().iterator(); j.hasNext();)
      {
        Object bean = j.next();
        if (!(bean instanceof ExposableBeanDescriptor))
          continue;
        String[] names = { ((ExposableBeanDescriptor) bean).getHomeName(), ((ExposableBeanDescriptor) bean).getRemoteName() };
        for (int k = 0; k < names.length; k++)
        {
          if (names[k] == null || !written.add(names[k]))
            continue;
          String entry = names[k].replace('.', '/') + ".class";
          byte[] data = readEntry(pkg.getSource(), entry);
          if (data == null)
            throw new IOException("Class " + names[k] + " not found in EJB module " + pkg.getName());
          jar.putNextEntry(new JarEntry(entry));
          jar.write(data);
          jar.closeEntry();
        }
      }
    }
    jar.close();
    return bytes.toByteArray();
  }

  private static String getAttributes(Element element)
  {
    StringBuffer attributes = new StringBuffer();
    NamedNodeMap map = element.getAttributes();
    for (int i = 0; i < map.getLength(); i++)
      attributes.append(' ').append(map.item(i).getNodeName()).append("=\"").append(XMLUtils.encode(map.item(i).getNodeValue())).append('"');
    return attributes.toString();
  }

  private static Document readDescriptor(File module, String entry)
    throws IOException, SAXException
  {
    byte[] data = readEntry(module, entry);
    return data == null ? null : XMLUtils.getDocument(new ByteArrayInputStream(data));
  }

  /**
   * The bytes of a file of the module, a folder or a jar; null when it has none.
   */
  private static byte[] readEntry(File module, String entry)
    throws IOException
  {
    InputStream in;
    JarFile jar = null;
    if (module.isDirectory())
    {
      File file = new File(module, entry);
      if (!file.isFile())
        return null;
      in = new FileInputStream(file);
    }
    else
    {
      jar = new JarFile(module);
      JarEntry jarEntry = jar.getJarEntry(entry);
      if (jarEntry == null)
      {
        jar.close();
        return null;
      }
      in = jar.getInputStream(jarEntry);
    }
    try
    {
      return readAll(in);
    }
    finally
    {
      in.close();
      if (jar != null)
        jar.close();
    }
  }

  private static byte[] readAll(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) != -1)
      bytes.write(buffer, 0, n);
    return bytes.toByteArray();
  }

  private static void writeFiles(File directory, Map files)
    throws IOException
  {
    for (Iterator i = files.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry entry = (Map.Entry) i.next();
      File file = new File(directory, (String) entry.getKey());
      file.getParentFile().mkdirs();
      OutputStream out = new FileOutputStream(file);
      try
      {
        out.write((byte[]) entry.getValue());
      }
      finally
      {
        out.close();
      }
    }
  }

  /**
   * Rewrites the jar with the given entries in place of its own.
   */
  private static void replaceJarEntries(File module, Map files)
    throws IOException
  {
    File copy = new File(module.getPath() + ".tmp");
    JarFile jar = new JarFile(module);
    JarOutputStream out = new JarOutputStream(new FileOutputStream(copy));
    try
    {
      for (Enumeration e = jar.entries(); e.hasMoreElements();)
      {
        JarEntry entry = (JarEntry) e.nextElement();
        if (files.containsKey(entry.getName()))
          continue;
        out.putNextEntry(new JarEntry(entry.getName()));
        InputStream in = jar.getInputStream(entry);
        try
        {
          out.write(readAll(in));
        }
        finally
        {
          in.close();
        }
        out.closeEntry();
      }
      for (Iterator i = files.entrySet().iterator(); i.hasNext();)
      {
        Map.Entry entry = (Map.Entry) i.next();
        out.putNextEntry(new JarEntry((String) entry.getKey()));
        out.write((byte[]) entry.getValue());
        out.closeEntry();
      }
    }
    finally
    {
      out.close();
      jar.close();
    }
    if (!module.delete() || !copy.renameTo(module))
      throw new IOException("Could not replace " + module + " with " + copy);
  }
}
