// Stand-in for the object-relational mapper's session event: handed to the session's event
// listeners.
package oracle.toplink.sessions;

public class SessionEvent {

	private Session session;

	public SessionEvent(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}
}
