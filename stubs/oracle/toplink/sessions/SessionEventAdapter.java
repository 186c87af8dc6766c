// Stand-in for the object-relational mapper's session event listener base: a listener overrides
// the events it handles; the session calls preLogin before it logs in.
package oracle.toplink.sessions;

public class SessionEventAdapter {

	/**
	 * Does nothing unless overridden.
	 */
	public void preLogin(SessionEvent event) {
	}
}
