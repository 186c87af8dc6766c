// Stand-in for the object-relational mapper's session manager: keeps the sessions loaded from
// sessions files by name, logging each in when it is handed out.
package oracle.toplink.tools.sessionmanagement;

import java.util.HashMap;
import java.util.Map;

import oracle.toplink.sessions.Session;
import oracle.toplink.threetier.ServerSession;
import oracle.toplink.tools.sessionconfiguration.XMLSessionConfigLoader;

public class SessionManager {

	private static SessionManager manager = new SessionManager();

	private Map sessions = new HashMap();

	public static SessionManager getManager() {
		return manager;
	}

	/**
	 * The session of that name: loaded from the loader's file the first time, and logged in when
	 * it is not (the first time, or after a logout).
	 */
	public synchronized Session getSession(XMLSessionConfigLoader loader, String sessionName, ClassLoader objectClassLoader) {
		ServerSession session = (ServerSession)sessions.get(sessionName);
		if (session == null) {
			session = loader.load(sessionName, objectClassLoader);
			sessions.put(sessionName, session);
		}
		if (!session.isConnected()) {
			session.login();
		}
		return session;
	}
}
