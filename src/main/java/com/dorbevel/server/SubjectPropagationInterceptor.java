package com.dorbevel.server;

import com.dorbevel.server.rmi.InterceptorNotificationException;
import com.dorbevel.server.rmi.RMIConnection;
import com.dorbevel.server.rmi.RMIInterceptor;
import com.dorbevel.server.rmi.RMIInterceptorContext;
import com.dorbevel.util.OrderedSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import oracle.j2ee.util.TraceLogger;

public class SubjectPropagationInterceptor implements RMIInterceptor {
  private static int s_identifier =
    SubjectPropagationInterceptor.class.getName().hashCode();
  static Logger s_logger = TraceLogger.getLogger(SubjectPropagationInterceptor.class);

  private SubjectPropagationHandler getHandler() {
    return SubjectPropagationHandler.getInstance();
  }

  /**
   * The subject propagation interceptor is only interested in
   * method invocation commands
   * @param command The command ID to determine if we are interested in
   * @see com.dorbevel.server.rmi.RMIInterceptor#isInterested(int)
   */
  public boolean isInterested(int command) {
    return RMIConnection.isMethodInvocationCommand(command);
  }

  /**
   * Get the contextual information to send to the server.  This is in the
   * form of the current subject.
   * @see com.dorbevel.server.rmi.RMIInterceptor#processSendRequest()
   */
  public Object processSendRequest() throws IOException {
    // No-op when not enabled
    if (!getHandler().getConfiguration().isSubjectPropagationEnabled())
        return null;
    Subject subject = getHandler().getCurrentSubject();
    if (subject == null) {
        return null;
    }
    return new RequestContext(subject);
  }

  /**
   * Sets the received subject as the current subject if it may be
   * propagated; otherwise clears the current subject.
   * @see com.dorbevel.server.rmi.RMIInterceptor#processReceiveRequest()
   */
  public void processReceiveRequest(Object context, RMIInterceptorContext metaContext)
    throws IOException {
    RequestContext requestContext = (RequestContext)context;
    if (allowProcessReceiveRequest(requestContext, metaContext)) {
      getHandler().setCurrentSubject(requestContext.getSubject(metaContext));
    } else {
      // if we can't propagate, clear out the subject
      getHandler().setCurrentSubject(null);
    }
  }

  /**
   * No-op
   *
   * @return null
   */
  public Object processSendReply() throws IOException {
    return null;
  }
  /**
   * No-op
   * @param contextData The information that was received
   */
  public void processReceiveReply(Object contextData) throws IOException {
  }

  /**
   * No-op
   */
  public void receiveException(Throwable th)
    throws InterceptorNotificationException {
  }

  /**
   * No-op
   */
  public void sendException(Throwable th)
    throws InterceptorNotificationException {
  }

  private boolean allowProcessReceiveRequest(
    RequestContext requestContext,
    RMIInterceptorContext metaContext)
    throws IOException {
    boolean allowProcessReceiveRequest = true;
    //not allowed if subject propagation is disabled
    if (!getHandler().getConfiguration().isSubjectPropagationEnabled()) {
      allowProcessReceiveRequest = false;
    }
    //only allowed if there is a subject
    else if (requestContext == null || requestContext.getSubject() == null) {
      allowProcessReceiveRequest = false;
    }
    //not allowed if the subject has no principals
    else if (requestContext.getSubject().getPrincipals().isEmpty()) {
      allowProcessReceiveRequest = false;
    }
    //not allowed if the peer is not trusted
    else if (
      !metaContext.isTrustedSender("subject-propagation")) {
      allowProcessReceiveRequest = false;
    }
    return allowProcessReceiveRequest;
  }

  public int getIdentifier() {
    return s_identifier;
  }

  /**
   * Request context object.  Contains the subject representing the
   * client's current subject.
   */
  public static class RequestContext implements Serializable {
    public static final long serialVersionUID = -7935791868572375478L;
    private Subject m_subject;

    public RequestContext() {
    }

    public RequestContext(Subject subject) {
      m_subject = subject;
    }

    public Subject getSubject() {
      return m_subject;
    }

    /**
     * Just return the principals for which we trust the sender
     */
    public Subject getSubject(RMIInterceptorContext metaContext) {
      //filter out the principals that the client
      //is not permitted to send us
      Subject subject = getSubject();
      if (null == subject) {
        return null;
      }

      //if we trust him with any user, just send it over
      if (isTrustedSender(metaContext, "*")) {
        return subject;
      }

      //otherwise filter out the principals that we don't trust
      Set filteredPrincipals = new OrderedSet();
      for (Iterator iter = subject.getPrincipals().iterator();
        iter.hasNext();
        ) {
        Principal p = (Principal)iter.next();
        if (isTrustedSender(metaContext, p.getName())) {
          filteredPrincipals.add(p);
        }
      }

      if (filteredPrincipals.size() < subject.getPrincipals().size()) {
        //create a copy of the subject with the filtered principals
        subject =
          new Subject(
            subject.isReadOnly(),
            filteredPrincipals,
            subject.getPublicCredentials(),
            subject.getPrivateCredentials());
      }

      return subject;
    }

    private boolean isTrustedSender(
      RMIInterceptorContext metaContext,
      String principals) {
      boolean isTrusted = false;
      try {
        isTrusted =
          metaContext.isTrustedSender(
            "subject-propagation",
            principals);
      } catch (IOException e) {
        s_logger.throwing(getClass().getName(), "isTrustedSender", e);
      }
      return isTrusted;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
      if (m_subject != null) {
        Set principals = new OrderedSet(m_subject.getPrincipals());
        for (Iterator iterator = principals.iterator(); iterator.hasNext();) {
          Object principal = iterator.next();
          if (principal instanceof Serializable) {
            out.writeObject(principal);
          }
        }
      }
      // Indicate that last-entry is sent.
      out.writeObject(null);
    }

    private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
      m_subject = new Subject();
      Object principal = null;
      boolean tryAnother;
      do {
        try {
          tryAnother = false;
          principal = in.readObject();
          if (principal instanceof Principal) {
            ((Set)m_subject.getPrincipals()).add(principal);
                  }
        } catch (IOException e) {
          // A broken or truncated stream holds no next principal.
          throw e;
        } catch (Exception e) {
          // There was a problem deserializing this principal;
          // try to deserialize the next one.
          s_logger.log(Level.SEVERE, "unable to deserialize principal from peer");
          tryAnother = true;
        }
      } while ((null != principal) || (tryAnother));
    }
  }
}
