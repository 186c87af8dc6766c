package com.dorbevel.server.http;

import com.dorbevel.security.MemoryUser;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.HTTPProperties;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.util.TraceLogger;
import oracle.oc4j.security.SecurityUtil;
import oracle.security.jazn.oc4j.WebSSOAuthenticator;

/**
 * A request whose client address, host, server name, port, SSL data and remote user were supplied
 * by the AJP connector.
 */
public class AJPHttpServletRequest extends DorbevelHttpServletRequest {

  protected int       port;
  protected boolean   secure;
  protected ByteString remoteAddress;    // remote client address
  protected ByteString remoteHost;       // remote client host name
  protected ByteString sslSession;
  protected ByteString sslCipher;
  protected ArrayList sslCertificate;

  protected ByteString remoteUserString; // Remote user from jk for Authentication
                         

  protected ByteString  serverName;

  // Set the unparsed request URI String.
  private String m_unparsedURI;

  private static Logger m_traceLogger =    TraceLogger.getLogger(AJPHttpServletRequest.class);
  
  //Set once the SSO remote user has been resolved for this request.
  //This field is cleared again in reset().
  private boolean m_ssoUserInitialized = false;

  /**
   * Set the unparsed request URI.
   */
  void setUnparsedURI(String unparsedURI) {
    m_unparsedURI = unparsedURI;
  }

  /**
   * Get the unparsed request URI.
   *
   * @return the unparsed request URI
   */
  String getUnparsedURI() {
    return m_unparsedURI;
  }


    protected boolean useSSLSession() {
    return false;
  }

  public boolean isSecure() {
    return secure;
  }

  public String getRequestURI() {
    // The unparsed URI is used only when the AJP property enables it and one was set. During a
    // dispatch that is not a direct call, the superclass URI is returned instead.
    if (HTTPProperties.getAjpUseUnparsedUri() && m_unparsedURI != null) {
      //Use unparsed request URI only when not dispatching
      //Use request URI if being in the process of dispatching w/o direct call.
      if ((getCurrentDispatcher() == null) || isDirectCall()) {
        return m_unparsedURI;
      }
      else {
        return super.getRequestURI();
      }
    }
    return super.getRequestURI();
  }

  public String getServerName() {
    if (serverName == null)
      return super.getServerName();
    return serverName.toString();
  }

  public int getServerPort() {
    return port;
  }

    /**
     * Returns null when the connector sent no address. Unlike getRemoteHost, this has no
     * superclass fallback.
     */
    public String getRemoteAddr() {
        if (remoteAddress != null) {
            return remoteAddress.toString();
	}
        return null;
    }

  public String getRemoteHost() {
    String host = null;

    if (remoteHost != null) {
      host = remoteHost.toString();
    } else {
      host =  super.getRemoteHost();
    }

    if (AJPRequestHandler.AJP_DEBUG) {
      m_traceLogger.log(Level.FINE, "AJP: Remote Host is "+host);
    }
    return host;

  }
    protected boolean sendPostContinue() {
        return false;
    }

  public ByteString getSSLSession() {
    return sslSession;
  }

  public ByteString  getSSLCipher() {
    return sslCipher;
  }

  public ByteString  getSSLCert() {
    // sslCertificate must not be null. Only its first entry is returned, as a ByteString of its
    // string form. An empty list gives null.
    if (sslCertificate.size() > 0) {
      Object rawCert = sslCertificate.get(0);
      return new ByteString(rawCert.toString());
    }
    return null;
  }


  /**
   * Clears the AJP fields so a reused request does not carry over the previous remote user or URI.
   * It also makes the SSO user be resolved again.
   */
  public void reset() {
    remoteUserString=null;
    m_unparsedURI = null;
    m_ssoUserInitialized = false;
    super.reset();
  }
    
  private static CertificateFactory certificateFactory = null;
    
  public X509Certificate[] getCertificate() throws IllegalArgumentException, RuntimeException {
      try {
          // The factory is created on first use and then shared by all instances.
          if (certificateFactory == null)
              certificateFactory = CertificateFactory.getInstance("X.509");
          X509Certificate[] certs = new X509Certificate[sslCertificate.size()];
          
          for(int i=0;i < sslCertificate.size();i++) {
              Object rawCert = sslCertificate.get(i);
              // Parse each certificate from its string form
              ByteString stringCert = new ByteString(rawCert.toString());
              ByteArrayInputStream streamCert = new ByteArrayInputStream(stringCert.data);
              certs[i] = (X509Certificate)certificateFactory.generateCertificate(streamCert);
          }
          // No certificates gives null, not an empty array.
          if (certs.length == 0) 
              return null;
          else 
              return certs;
      } catch (ClassCastException e) {
          throw new IllegalArgumentException("Must use a JSSE-compliant SSL engine in order to access the X509 cert: " + e.getMessage());
      } catch (CertificateException e) {
          throw new RuntimeException("Certificate error: " + e.getMessage());
      }
  }
  
  public String getCipherSuite() {
      ByteString cipher = getSSLCipher();
      if (cipher != null) {
          return new String(cipher.data);
      }
      return null;
  }
    
  public User getUserPrincipalInternal() {
    // The SSO user is resolved at most once per request, before the superclass returns the
    // principal.
    if (!m_ssoUserInitialized)
      loadSSORemoteUser();
    return super.getUserPrincipalInternal();
  }    

  /**
   * With no AJP remote user, nothing changes under form or basic authentication or when
   * REMOTE_USER is unset; under WebSSO, the user is looked up with a null name. With an AJP remote
   * user equal to REMOTE_USER, nothing changes. Otherwise the AJP name is set.
   */
  protected void loadSSORemoteUser() {
    // Set m_ssoUserInitialized to true to prevent unnecessary
    // executions
    m_ssoUserInitialized = true;
    // This method handles the case when a remote user has already
    // been set. The remote user set through the AJP protocol
    // string should take precedence for SSO scenarios.
    
    String userName = null;     // Remote user to be set if not already
                                // set or if it differs from the AJP one
    String remoteUser = null; // Remote user that is already set

    // if remoteUserString is null... 
    if (remoteUserString == null) {
      //If this is basic or form authentication, do not check for remote user.
      if (application != null && application.authenticator != null 
          && (application.authenticator instanceof FormHttpAuthenticator 
              || application.authenticator instanceof BasicHttpAuthenticator))
           return;

      remoteUser = getRemoteUser();
      if (remoteUser == null)
          return;
      
      //with a WebSSO authenticator, the SSO remote user is set without a name
      if (application != null && application.authenticator != null 
          && application.authenticator instanceof WebSSOAuthenticator) {
        setSSORemoteUser(null);
      }
      return;
    }
    //check whether REMOTE_USER is the same as the AJP remote user
    remoteUser = getRemoteUser();
    
    if (remoteUser == null) {
      userName = remoteUserString.toString();
    } 
    else {
      // The same name is already in place, so the user lookup is skipped.
      if (remoteUserString.compareTo(remoteUser) == 0)
        return;
      userName = remoteUserString.toString();
    }
    setSSORemoteUser(userName);  
  }    

  /**
   * Looks up the name in the application's user manager, going through JAZN when the manager is
   * JAZN-based. An unknown name gets a new MemoryUser. If creating it throws, the error is logged
   * and no user is set. Without an application or user manager, nothing happens.
   */
  private void setSSORemoteUser(String userName) {
    UserManager userManager = null;
    User user = null;

    if (application != null)
      userManager = application.getUserManager();
    if (userManager != null) {
      if (SecurityUtil.isJAZN(userManager)) 
        user = SecurityUtil.toJAZN(userManager).getUser(this, userName); 
      else
        user = userManager.getUser(userName);

      try {
        if (user == null)
          user = new MemoryUser(userName, null);
      }
      catch(Exception e) {
        m_traceLogger.log(Level.FINEST, e.getMessage(), e);
      }

      if (user != null) {
        setRemoteUser(user); 
      } 
    }
  }
}
