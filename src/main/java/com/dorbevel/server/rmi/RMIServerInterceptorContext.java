/*
 * Decides whether a remote sender may propagate a subject, and trust requires both the sender's
 * address and the user's permission to pass. The inherited isTrustedSender(operation) checks the
 * per-operation cache first and otherwise calls computeIsTrustedSender here. That method accepts
 * only the "subject-propagation" operation, runs the address check and then the permission check,
 * and caches the result. The two-argument isTrustedSender adds an action-specific permission check
 * on top of the cached result.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;

import java.io.IOException;
import java.net.InetAddress;
import java.security.Permission;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.util.TraceLogger;

public class RMIServerInterceptorContext extends RMIInterceptorContextImpl {
  static final Logger
    s_traceLogger
      = TraceLogger.getLogger(
          RMIServerInterceptorContext.class);

  public static final String
    SUBJ_PROP_TAG
      = "subject.propagation";
  /**
   * The permission checked when no actions are given.
   */
  public static final Permission
    SUBJ_PROP_PERM
      = new RMIPermission(
          SUBJ_PROP_TAG);

  /**
   * @hidden
   */
  protected AccessRegionSet
    m_ars_SubjProp;

  /**
   * @hidden
   */
  protected User
    m_user;

  /**
   * @hidden
   */
  public
  RMIServerInterceptorContext(
    AddressContainer addressContainer_Sender,
    AccessRegionSet ars_SubjProp,
    User user)
  {
    super(addressContainer_Sender);
    m_ars_SubjProp
      = ars_SubjProp;
    m_user
      = user;
  }


  /**
   * Check that user's role includes ars subject propagation trust
   *
   * {@inheritDoc}
   */
  protected boolean
  computeIsTrustedSender(
    String subjectPropagationActions)
  throws IOException
  {
    // Any other operation, including the empty string the base class substitutes for null, yields
    // false without being cached, so it is recomputed on every call.
    if (null == subjectPropagationActions
    ||  ! subjectPropagationActions.equals(OPERATION_SUBJECT_PROPAGATION)  )
      return false;
    
    boolean trustedSender
      = checkAccessRegionSet();
    // The user permission is checked only after the address passes, so both checks must succeed.
    if (trustedSender == true) {
      trustedSender
        = checkUserPermission(null);
    }
    // Later calls for this operation are answered from the cache and skip both checks.
    return cacheTrustedSenderEvaluation(
      subjectPropagationActions,
      trustedSender);
  }

  boolean
  checkAccessRegionSet()
  {
    // A missing address or region set means the sender is untrusted.
    boolean trustedSender = null != m_addressContainer_Sender && null != m_ars_SubjProp;
    if (!trustedSender)
      return logAndReturnResult(
        false,
        "AccessRegionSet(missing attributes) -> trusted={0}",
        null);
    
    InetAddress inetAddr = m_addressContainer_Sender.getInetAddress();
    trustedSender = m_ars_SubjProp.allow(
      OPERATION_SUBJECT_PROPAGATION,
      inetAddr);
    return logAndReturnResult(
      trustedSender,
      "AccessRegionSet.allow({1}) -> trusted={0}",
      inetAddr);
  }

  boolean
  checkUserPermission(
    String actions)
  {
    if (null == m_user)
      return false;
    // Null actions reuse the shared constant permission; otherwise a permission is built from the
    // tag and the given actions.
    Permission perm
      = null == actions
          ? SUBJ_PROP_PERM
          : new RMIPermission(
              SUBJ_PROP_TAG,
              actions);
    boolean trustedSender = m_user.hasPermission(perm);
    return logAndReturnResult(
      trustedSender,
      perm + " for user: {1} -> trusted={0}",
      m_user.getName());
  }

  private boolean
  logAndReturnResult(
    boolean result,
    String msg,
    Object msgArg)
  {
    // The argument array is built only when FINE logging is enabled.
    if (s_traceLogger.isLoggable(Level.FINE)) {
      s_traceLogger.log(
        Level.FINE,
        msg,
        new Object[] {Boolean.valueOf(result), msgArg});
    }
    return result;
  }

  

  /* (non-Javadoc)
   * @see com.dorbevel.server.rmi.RMIInterceptorContextImpl#isTrustedSender(java.lang.String, java.lang.String)
   */
  public boolean
  isTrustedSender(
    String operation,
    String actions)
  throws IOException
  {
    // The actions check is added on top of the cached operation check. For "subject-propagation"
    // with actions "x", the address check, the plain permission check and the "x" permission check
    // must all pass.
    if (! isTrustedSender(operation)) {
      return false;
    }
    if (null != actions)
      return checkUserPermission(actions);
    return true;
  }
}
