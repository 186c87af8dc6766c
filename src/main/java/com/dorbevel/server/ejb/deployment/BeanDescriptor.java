/*
 * Holds what one bean's descriptors say, as plain fields that BeanDescriptorXMLFactory's parse
 * methods fill and its write methods read back. Subclasses such as SessionBeanDescriptor add the
 * fields of their kind of bean. getContextId labels warnings and assembly errors with the module
 * and bean name.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.logging.DiagnosticContext;

import java.util.ArrayList;
import java.util.List;

/**
 * What the descriptors say about one bean of an EJB module.
 */
public abstract class BeanDescriptor implements DiagnosticContext
{
  /**
   * Values of beanType; getBeanTypeString gives <session-type> text only for the two session
   * kinds.
   */
  public static final int STATEFUL_SESSION = 1;
  public static final int STATELESS_SESSION = 2;
  public static final int ENTITY = 3;
  /** A session bean whose session type is not declared yet. */
  public static final int SESSION = 4;

  public static final int TRANSACTION_TYPE_CONTAINER = 1;
  public static final int TRANSACTION_TYPE_BEAN = 2;

  protected EJBPackage ejbPackage;
  protected String name;
  protected String description;
  protected String displayName;
  protected String ejbClassName;
  protected int beanType;
  /**
   * Stays container-managed unless parseTransactionType reads a <transaction-type> of Bean.
   */
  protected int transactionType = TRANSACTION_TYPE_CONTAINER;
  /**
   * EJBReference entries that parseOracleEJBJarXML adds and writeOracleEJBJarXML writes back in
   * list order.
   */
  protected List ejbReferences = new ArrayList();

  public BeanDescriptor(EJBPackage ejbPackage, int beanType)
  {
    this.ejbPackage = ejbPackage;
    this.beanType = beanType;
  }

  public EJBPackage getEJBPackage()
  {
    return ejbPackage;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  public String getEJBClassName()
  {
    return ejbClassName;
  }

  public void setEJBClassName(String ejbClassName)
  {
    this.ejbClassName = ejbClassName;
  }

  public int getBeanType()
  {
    return beanType;
  }

  public void setBeanType(int beanType)
  {
    this.beanType = beanType;
  }

  /**
   * The <session-type> text of a session bean; null while the type is not declared.
   */
  public String getBeanTypeString()
  {
    if (beanType == STATEFUL_SESSION)
      return "Stateful";
    else if (beanType == STATELESS_SESSION)
      return "Stateless";
    // ENTITY, SESSION and any other value fall through to null.
    return null;
  }

  public int getTransactionType()
  {
    return transactionType;
  }

  public void setTransactionType(int transactionType)
  {
    this.transactionType = transactionType;
  }

  /**
   * The <ejb-ref-mapping> entries of the bean's Oracle descriptor.
   */
  public List getEJBReferences()
  {
    // The field's own list, so the factory adds entries to it directly.
    return ejbReferences;
  }

  public String getContextId()
  {
    // For module shop.jar and bean Cart this gives shop.jar:Cart; with no package it gives just
    // Cart.
    return (ejbPackage == null ? "" : ejbPackage.getName() + ":") + name;
  }
}
