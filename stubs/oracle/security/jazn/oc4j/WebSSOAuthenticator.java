// Stand-in for the security provider's single sign-on web authenticator (oracle.security.jazn):
// a web application whose authenticator is one of these takes its user from the single sign-on
// server in front of it.
package oracle.security.jazn.oc4j;

public class WebSSOAuthenticator
{
}
