package oracle.oc4j.common;

import javax.security.auth.Subject;

/**
 * State that the server keeps per thread while it serves a call: the subject propagated by the
 * caller. reset() clears it when the call or the connection ends.
 */
public class CommonThreadState
{
  /**
   * Holder set as the propagated subject when a call must run with no subject at all, so that the
   * access control context's subject is not used either.
   */
  public static final Subject NO_SUBJECT = new Subject();

  private static final ThreadLocal s_current = new ThreadLocal()
  {
    protected Object initialValue()
    {
      return new CommonThreadState();
    }
  };

  /**
   * True in a process that runs no ORMI server: a remote client.
   */
  private static boolean s_remoteFatClient = true;

  private Subject m_propagatedSubject;

  public static CommonThreadState getCurrent()
  {
    return (CommonThreadState)s_current.get();
  }

  public static void setRemoteFatClient(boolean remoteFatClient)
  {
    s_remoteFatClient = remoteFatClient;
  }

  public boolean isRemoteFatClient()
  {
    return s_remoteFatClient;
  }

  public Subject getRawPropagatedSubject()
  {
    return m_propagatedSubject;
  }

  /**
   * A null subject is kept as NO_SUBJECT. With merge, the principals and credentials of a subject
   * already set are added to the new one.
   */
  public void setPropagatedSubject(Subject subject, boolean merge)
  {
    if (subject == null)
    {
      m_propagatedSubject = NO_SUBJECT;
      return;
    }
    if (merge && m_propagatedSubject != null && m_propagatedSubject != NO_SUBJECT)
    {
      Subject merged = new Subject();
      addAll(merged, m_propagatedSubject);
      addAll(merged, subject);
      subject = merged;
    }
    m_propagatedSubject = subject;
  }

  private static void addAll(Subject target, Subject source)
  {
    target.getPrincipals().addAll(source.getPrincipals());
    target.getPublicCredentials().addAll(source.getPublicCredentials());
    target.getPrivateCredentials().addAll(source.getPrivateCredentials());
  }

  public void reset()
  {
    m_propagatedSubject = null;
  }
}
