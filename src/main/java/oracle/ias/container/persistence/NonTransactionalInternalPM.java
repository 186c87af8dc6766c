package oracle.ias.container.persistence;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.toplink.exceptions.DatabaseException;
import oracle.toplink.exceptions.TopLinkException;
import oracle.toplink.expressions.Expression;
import oracle.toplink.expressions.ExpressionBuilder;
import oracle.toplink.queryframework.ReadObjectQuery;
import oracle.toplink.sessions.UnitOfWork;
import oracle.toplink.threetier.ClientSession;
import oracle.toplink.threetier.ServerSession;
import oracle.toplink.tools.schemaframework.TableCreator;
import oracle.toplink.tools.sessionconfiguration.XMLSessionConfigLoader;
import oracle.toplink.tools.sessionmanagement.SessionManager;

/**
 * Wraps a TopLink ServerSession obtained from SessionManager; most operations acquire a new client
 * session and a new unit of work from it.
 */
public class NonTransactionalInternalPM implements InternalPM {
	ServerSession serverSession;

	boolean initialized = false;
	/**
	 * Stays true until initSession sets it; the three-argument initSession passes true.
	 */
	boolean debugFlag = true;
	String defaultDataSourceName;

	/**
	 * Units of work keyed by caller id, in a synchronized map; an entry lives until writeObject or
	 * deleteObject with that id removes it.
	 */
	private Map transactions = Collections.synchronizedMap(new HashMap());
	ApplicationPersistence application;

	protected NonTransactionalInternalPM(ApplicationPersistence application) {
		this.application = application;
	}

	public void initSession(final String sessionFileName, 
			final String sessionName,
			final String defaultDataSourceName) {
		initSession(sessionFileName,sessionName, defaultDataSourceName,true);
	}

	public void initSession(final String sessionFileName, 
			final String sessionName,
			final String defaultDataSourceName, final boolean debugFlag) {
		this.defaultDataSourceName = defaultDataSourceName;
		this.debugFlag = debugFlag;
		serverSession = (ServerSession) SessionManager.getManager().getSession(
				new XMLSessionConfigLoader(sessionFileName), sessionName,
				this.getClass().getClassLoader());
		initialized = true;
	}

	public final void delete(Collection objects) {
		delete(null, objects);
	}
	/**
	 * A null handle deletes directly through a new client session; otherwise the deletion is only
	 * registered in the unit of work and happens on its commit.
	 */
	public final void delete(Object handle, Collection objects) {
		try {
			if (handle == null) {
				getClientSession().deleteAllObjects(objects);
			} else {
				((UnitOfWork) handle).deleteAllObjects(objects);
			}
		} catch (DatabaseException e) {
			new StringBuffer().append(
					"TOPLink exception deleting objects: ").append(e.getMessage())
					.toString();
			throw e;
		}
	}

	public final void delete(Object object) {
		delete(null, object);
	}


	/**
	 * 
	 * @param handle the handle to the Unit Of Work acquired from the cache
	 *        manager
	 * @param object The object to be deleted
	 *  
	 */
	public final void delete(Object handle, Object object) {

		try {
			// A null handle deletes at once, in a unit of work of its own that is committed.
			if (handle == null) {
				deleteObject(object);
			} else {
				((UnitOfWork) handle).deleteObject(object);
			}

		} catch (TopLinkException e) {
			new StringBuffer().append(
					"DatabaseException deleting objects: ").append(e.getMessage())
					.toString();
			throw e;
		}
	}


	/**
	 * 
	 * @return The ServerSesssion for used accessing the objects from the cache
	 *         manager.
	 */
	protected final ServerSession getServerSession() {
		return serverSession;
	}

	/**
	 * Each call returns a new client session; keep the reference if one session is needed across
	 * several steps.
	 */
	public ClientSession getClientSession() {
		return getServerSession().acquireClientSession();

	}

	public Object registerObject(Object handle, Object object) {
		return ((UnitOfWork) handle).registerObject(object);
	}

	public Collection registerObjects(Object handle, Collection objects) {
		return ((UnitOfWork) handle).registerAllObjects(objects);
	}

	public Object createNewInstance(Object handle, Class domainClass) {
		return ((UnitOfWork) handle).newInstance(domainClass);
	}

	/**
	 * This merges an object in to the unit of work. This does not result in the
	 * object being flushed to the data base.
	 * 
	 * @param object
	 * @return
	 */

	public Object mergeObject(Object handle, Object object) {
		return ((UnitOfWork) handle).mergeClone(object);
	}

	/**
	 * This deep merges an object in to the unit of work. This does not result in the
	 * object being flushed to the data base. The object provided is assumed to
	 * be an existing persistence object that was read from the and modified by
	 * the user.
	 * 
	 * @param object
	 * @return
	 */

	public Object deepMergeObject(Object handle, Object object) {
		// Refreshes the object from the database in the unit of work, then deep merges the
		// argument; the merge result is returned.
		Object newObject = ((UnitOfWork) handle).refreshObject(object);
		newObject = ((UnitOfWork) handle).deepMergeClone(object);
		return newObject;
	}

	public Object refreshObject(Object object) {
		return getClientSession().refreshObject(object);
	}

	/**
	 * Registers the object in a new unit of work that is not committed here; the caller gets the
	 * working copy.
	 */
	public Object insert(Object object) {
		// register the object in a new unit of work

		return registerObject(acquireHandle(), object);

	}

	/**
	 * This merges an object in to the unit of work. This does not result in the
	 * object being flushed to the data base. The object provided is assumed to
	 * be an existing persistence object that was read from the and modified by
	 * the user.
	 * 
	 * @param object
	 * @return
	 */

	public Object update(Object object) {

		return mergeObject(acquireHandle(), object);
	}

	/**
	 * This returns a handle to a transaction which at commit will flush to the
	 * data base.
	 * 
	 * @return
	 */
	protected final Object acquireHandle() {
		return getClientSession().acquireUnitOfWork();

	}

	/**
	 * Returns the pending unit of work for this id, creating and storing one on first use.
	 */
	protected final synchronized Object acquireHandle(String id) {
		Object aHandle = null;
		aHandle = transactions.get(id);
		if (aHandle == null) {
			aHandle = acquireHandle();
			transactions.put(id, aHandle);
		}
		return aHandle;

	}



	/**
	 * This call commit on the handle provided.
	 *  
	 */
	public void commit(Object handle) {
		((UnitOfWork) handle).commit();
	}

	/**
	 * The deep merge also merges objects reachable from the argument, and the commit happens
	 * before returning.
	 */
	public void writeObject(Object object) {
		UnitOfWork uow = getClientSession().acquireUnitOfWork();
		uow.deepMergeClone(object);
		uow.commit();
	}

	public void deleteObject(Object object) {
		UnitOfWork uow = getClientSession().acquireUnitOfWork();
		uow.deleteObject(object);
		uow.commit();
	}

	/**
	 * Changes registered earlier under the same id are committed together with this one; the entry
	 * is removed only if commit does not throw.
	 */
	public final void writeObject(String id, Object object) {
		Object aHandle = acquireHandle(id);
		mergeObject(aHandle, object);
		commit(aHandle);
		transactions.remove(id);
	}

	public final void deleteObject(String id, Object object) {
		Object aHandle = acquireHandle(id);
		delete(aHandle, object);
		commit(aHandle);
		transactions.remove(id);
	}

	public final Object selectById(final Class objectclass,
			final Object theObjectId) {
		return selectById((Object) null, objectclass, theObjectId);
	}
	/**
	 * The id is not used; each call reads in a new unit of work.
	 */
	public final Object selectById(String id, Class objectclass,
			Object theObjectId) {
		return selectById(acquireHandle(), objectclass, theObjectId);
	}
	
	public final Object selectById(Object handle, Class objectclass,
			Object theObjectId) {
		// Matches on the attribute named "id".
		return selectById(handle, objectclass, "id", theObjectId);
	}
	/**
	 * Reads the object of the given class whose attribute equals the given key.
	 * Without a handle the cache is bypassed and the client session is used;
	 * otherwise the query runs in the given unit of work.
	 * 
	 * 
	 */
	public final Object selectById(Object handle, Class objectclass,
			String attributeName, Object theObjectId) {
		try {
			Object object = null;

			ExpressionBuilder builder = new ExpressionBuilder();
			Expression expression = builder.get(attributeName)
					.equal(theObjectId);
			ReadObjectQuery query = new ReadObjectQuery(objectclass);
			if (handle == null) {
				query.dontCheckCache();
				query.setSelectionCriteria(expression);
				object = getClientSession().executeQuery(query);
			} else {
				query.setSelectionCriteria(expression);
				object = ((UnitOfWork) handle).executeQuery(query);
			}
			return object;
		} catch (TopLinkException e) {
			new StringBuffer().append(
					"TOPLinkException reading object: ").append(
					e.getMessage()).toString();
			throw e;
		}
	}

	public void createTables(TableCreator tc)
		throws InternalPersistenceException {
		try {
			tc.createTables(getServerSession());
		} catch (Exception e) {
			throw new InternalPersistenceException(
					new StringBuffer().append("Error creating tables: ").append(
						e.getMessage()).toString());
		}



	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isDebug() {
		return debugFlag;
	}

	public boolean isTransactional() {
		return false;
	}

	/**
	 * Checks again while holding this manager's lock so only one caller logs out; afterwards
	 * initSession must run again before use.
	 */
	public void destroy() {
		if ((serverSession != null) && isInitialized()) {
			synchronized (this) {
				if (serverSession != null) {
					serverSession.logout();
					serverSession = null;
					initialized = false;
				}
			}
		}
	}

	public String getDefaultDataSourceName() {
		return defaultDataSourceName;
	}

	public String getSessionName() {
		// Null before initSession or after destroy.
		if (initialized) {
			return serverSession.getName();
		} else {
			return null;
		}
	}

	public Timestamp getDatabaseTimeStamp() {
		// Throws InternalPersistenceException when not initialized, rather than returning null.
		if (isInitialized()) {
			return getClientSession().getPlatform()
				.getTimestampFromServer(
				getClientSession(),
				getClientSession().getName());
		} else {
			throw new InternalPersistenceException(
				"The Persistence Manager Session has not be initialized");
		}
	}
}
