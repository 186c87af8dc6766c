package com.dorbevel.server.rmi;

import com.dorbevel.net.AddressContainer;

import java.io.IOException;
import java.util.HashMap;

/**
 * Answers trust questions per operation. A cached answer wins; otherwise computeIsTrustedSender
 * decides.
 */
public class
  RMIInterceptorContextImpl
implements
  RMIInterceptorContext
{
  /**
   * @hidden
   */
  public static final boolean GENERAL_TRUST
    = false;
  
  public static final String OPERATION_SUBJECT_PROPAGATION
    = "subject-propagation";
  
  /**
   * @hidden
   */
  protected AddressContainer
    m_addressContainer_Sender;
  
  
  private HashMap
    m_trustedSenderByOperation
      = new HashMap();
  
  /**
   * @hidden
   */
  protected Boolean
    m_trustedSenderDefault;
  
  /**
   * @hidden
   */
  public
  RMIInterceptorContextImpl(
    boolean trustedSender)
  {
    m_trustedSenderDefault
      = trustedSender;
  }
  
  /**
   * @hidden
   */
  public
  RMIInterceptorContextImpl(
    AddressContainer addressContainer_Sender)
  {
    m_addressContainer_Sender
      = addressContainer_Sender;
    // With only an address, no operation is trusted by default (GENERAL_TRUST); subclasses
    // decide from the address.
    m_trustedSenderDefault
      = GENERAL_TRUST;
  }
  
  /**
   * Override me!
   * This computed default result may be cached on a 'per-operation' basis.
   * @param operation is not null
   * @return
   * @throws IOException
   * @hidden
   */
  protected boolean
  computeIsTrustedSender(
    String operation)
  throws IOException
  {
    // The base version does not cache. Subclasses call cacheTrustedSenderEvaluation to store a
    // result.
    return m_trustedSenderDefault;
  }
  
  /**
   * @hidden
   */
  protected boolean
  cacheTrustedSenderEvaluation(
    String operation,
    boolean isTrusted)
  {
    // A null operation maps to "", the same key isTrustedSender uses for null.
    if (null == operation)
      operation = "";
    m_trustedSenderByOperation.put(
      operation,
      isTrusted);
    return isTrusted;
  }
  
  
  public boolean
  isTrustedSender(
    String operation)
  throws IOException
  {
    if (null == operation)
      operation = "";
    
    Boolean isTrustedSender = (Boolean)
      m_trustedSenderByOperation.get(operation);
    if (null == isTrustedSender) {
      return computeIsTrustedSender(operation);
    }
    return isTrustedSender.booleanValue();
  }
  
  


  /**
   * May be overridden for application-specific security
   * @param operation
   * @param subjectPropagationActions
   * @return
   * @throws IOException doesn't ocurr in base class default implementation
   */
  public boolean
  isTrustedSender(
    String operation,
    String subjectPropagationActions)
  throws IOException
  {
    // The base version always returns GENERAL_TRUST, which is false.
    return GENERAL_TRUST;
  }

}
