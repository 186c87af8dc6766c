package com.dorbevel.server;

import com.dorbevel.security.UserManager;
import com.oracle.bricks.j2ee.JGroupConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An application's settings: its name, its parent's name, its users and, for a deployed one, its
 * archive and the folder it is unpacked in.
 */
public class ApplicationConfig
{
  private final String name;
  private final String parentName;
  private UserManager userManager;
  private File archive;
  private File directory;
  private String deploymentDirectory;
  private List modules = new ArrayList();

  public ApplicationConfig(String name, String parentName, UserManager userManager)
  {
    this.name = name;
    this.parentName = parentName;
    this.userManager = userManager;
  }

  public String getName()
  {
    return name;
  }

  public String getParentName()
  {
    return parentName;
  }

  /**
   * The application's own users, null when it uses its parent's.
   */
  public UserManager getUserManager()
  {
    return userManager;
  }

  public void setUserManager(UserManager userManager)
  {
    this.userManager = userManager;
  }

  public File getArchive()
  {
    return archive;
  }

  public void setArchive(File archive)
  {
    this.archive = archive;
  }

  public File getDirectory()
  {
    return directory;
  }

  public void setDirectory(File directory)
  {
    this.directory = directory;
  }

  /**
   * Where the application's deployment descriptors are written (-deploymentDirectory), null for
   * the server's default.
   */
  public String getDeploymentDirectory()
  {
    return deploymentDirectory;
  }

  public void setDeploymentDirectory(String deploymentDirectory)
  {
    this.deploymentDirectory = deploymentDirectory;
  }

  /**
   * The application's cluster group settings: none, as no setting of this server names a group.
   */
  public JGroupConfig getClusterConfig()
  {
    return null;
  }

  /**
   * The modules read from META-INF/application.xml by readModules.
   */
  public List getModules()
  {
    return modules;
  }

  /**
   * Reads the modules of META-INF/application.xml in the unpacked folder; an archive without a
   * readable one is not a valid .ear.
   */
  public void readModules() throws InstantiationException
  {
    File descriptor = new File(directory, "META-INF/application.xml");
    List result = new ArrayList();
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      NodeList nodes = factory.newDocumentBuilder().parse(descriptor)
                              .getDocumentElement().getElementsByTagName("module");
      for (int i = 0; i < nodes.getLength(); i++) {
        NodeList children = nodes.item(i).getChildNodes();
        for (int j = 0; j < children.getLength(); j++) {
          Node child = children.item(j);
          if (child.getNodeType() != Node.ELEMENT_NODE)
            continue;
          Element element = (Element)child;
          String type = element.getTagName();
          if (type.equals("web")) {
            result.add(new Module(type, getText(element, "web-uri"),
                                  getText(element, "context-root")));
          }
          else if (type.equals("ejb") || type.equals("java") || type.equals("connector")) {
            result.add(new Module(type, element.getTextContent().trim(), null));
          }
        }
      }
    }
    catch (Exception e) {
      throw new InstantiationException("Application " + name + " is not a valid .ear: " +
                                       "unable to read " + descriptor + ": " + e.getMessage());
    }
    modules = result;
  }

  private static String getText(Element element, String tagName)
  {
    NodeList nodes = element.getElementsByTagName(tagName);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
  }

  /**
   * A module of the application: its type (web, ejb, java or connector), its path in the archive
   * and, for a web module, its context root.
   */
  public static class Module
  {
    public final String type;
    public final String uri;
    public final String contextRoot;

    Module(String type, String uri, String contextRoot)
    {
      this.type = type;
      this.uri = uri;
      this.contextRoot = contextRoot;
    }
  }
}
