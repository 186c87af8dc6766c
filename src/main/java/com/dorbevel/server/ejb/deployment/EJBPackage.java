package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.logging.DiagnosticContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An EJB module: its name, the version its ejb-jar.xml declares, and its beans.
 */
public class EJBPackage implements DiagnosticContext
{
  private String name;
  private String version;
  private List beans = new ArrayList();
  private File source;

  /**
   * version is the version attribute of <ejb-jar>, or null when it has none (a DTD-based 2.0 or
   * 1.1 descriptor).
   */
  public EJBPackage(String name, String version)
  {
    this.name = name;
    this.version = version;
  }

  public String getName()
  {
    return name;
  }

  /**
   * The major EJB version of the module: 3 for "3.0", 2 for "2.1", and 2 when no version is
   * declared.
   */
  public int getCompatibility()
  {
    if (version == null || version.length() == 0)
      return 2;
    int dot = version.indexOf('.');
    try
    {
      return Integer.parseInt((dot < 0 ? version : version.substring(0, dot)).trim());
    }
    catch (NumberFormatException e)
    {
      return 2;
    }
  }

  /** BeanDescriptor entries, in descriptor order. */
  public List getBeans()
  {
    return beans;
  }

  /** The module's folder or jar. */
  public File getSource()
  {
    return source;
  }

  public void setSource(File source)
  {
    this.source = source;
  }

  public String getContextId()
  {
    return name;
  }
}
