// Stand-in for the object-relational mapper's server session. No object-relational mapping is
// rebuilt: the session keeps its objects in memory, a copy of each by class and primary key (the
// "id" attribute), for as long as the session exists; logging out keeps them. Only the time is
// read from the database, through the login's connector (getPlatform().getTimestampFromServer).
package oracle.toplink.threetier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.toplink.exceptions.DatabaseException;
import oracle.toplink.exceptions.TopLinkException;
import oracle.toplink.expressions.Expression;
import oracle.toplink.internal.databaseaccess.DatabasePlatform;
import oracle.toplink.internal.helper.Helper;
import oracle.toplink.sessions.DatasourceLogin;
import oracle.toplink.sessions.ExternalTransactionController;
import oracle.toplink.sessions.Session;
import oracle.toplink.sessions.SessionEvent;
import oracle.toplink.sessions.SessionEventAdapter;

public class ServerSession implements Session {

	private String name;
	private DatasourceLogin login;
	private ConnectionPool readConnectionPool;
	private List eventListeners = new ArrayList();
	private ExternalTransactionController externalTransactionController;
	private DatabasePlatform platform = new DatabasePlatform();
	private boolean connected;

	/**
	 * Class -> (primary key -> stored copy).
	 */
	private Map store = new HashMap();

	/**
	 * The read connection pool gets a copy of the login.
	 */
	public ServerSession(String name, DatasourceLogin login) {
		this.name = name;
		this.login = login;
		this.readConnectionPool = new ConnectionPool(login.copy());
	}

	public String getName() {
		return name;
	}

	public DatasourceLogin getDatasourceLogin() {
		return login;
	}

	public ConnectionPool getReadConnectionPool() {
		return readConnectionPool;
	}

	public ExternalTransactionController getExternalTransactionController() {
		return externalTransactionController;
	}

	public void setExternalTransactionController(ExternalTransactionController controller) {
		this.externalTransactionController = controller;
	}

	public void addEventListener(SessionEventAdapter listener) {
		eventListeners.add(listener);
	}

	/**
	 * The in-memory session writes no log, so the level is not kept.
	 */
	public void setLogLevel(int logLevel) {
	}

	public DatabasePlatform getPlatform() {
		return platform;
	}

	/**
	 * Each event listener's preLogin runs first.
	 */
	public void login() {
		SessionEvent event = new SessionEvent(this);
		for (int i = 0; i < eventListeners.size(); i++) {
			((SessionEventAdapter)eventListeners.get(i)).preLogin(event);
		}
		connected = true;
	}

	public void logout() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public ClientSession acquireClientSession() {
		if (!connected) {
			throw new TopLinkException("Session " + name + " is not logged in");
		}
		return new ClientSession(this);
	}

	/**
	 * Makes the (empty) store of a class; writing an object makes it too.
	 */
	public void createStore(Class c) {
		synchronized (store) {
			if (!store.containsKey(c)) {
				store.put(c, new HashMap());
			}
		}
	}

	/**
	 * A copy of the first stored object of the class (or a subclass) that meets the criteria.
	 */
	public Object read(Class c, Expression criteria) {
		synchronized (store) {
			for (Iterator classes = store.entrySet().iterator(); classes.hasNext();) {
				Map.Entry e = (Map.Entry)classes.next();
				if (!c.isAssignableFrom((Class)e.getKey())) {
					continue;
				}
				for (Iterator it = ((Map)e.getValue()).values().iterator(); it.hasNext();) {
					Object stored = it.next();
					if (criteria == null || criteria.doesConform(stored)) {
						return Helper.copy(stored);
					}
				}
			}
			return null;
		}
	}

	/**
	 * A copy of the stored object with the class and primary key of the given one, or null.
	 */
	public Object read(Object object) {
		synchronized (store) {
			Map objects = (Map)store.get(object.getClass());
			Object stored = objects == null ? null : objects.get(Helper.getPrimaryKey(object));
			return stored == null ? null : Helper.copy(stored);
		}
	}

	/**
	 * Stores a copy of the object, replacing the one with its primary key.
	 */
	public void write(Object object) {
		Object key = Helper.getPrimaryKey(object);
		if (key == null) {
			throw new DatabaseException("Cannot write " + object.getClass().getName() + ": its id is null");
		}
		synchronized (store) {
			createStore(object.getClass());
			((Map)store.get(object.getClass())).put(key, Helper.copy(object));
		}
	}

	public void delete(Object object) {
		synchronized (store) {
			Map objects = (Map)store.get(object.getClass());
			if (objects != null) {
				objects.remove(Helper.getPrimaryKey(object));
			}
		}
	}
}
