// Stand-in for the object-relational mapper's client session: one user's view of a server
// session's objects; its reads return copies, its writes go through units of work.
package oracle.toplink.threetier;

import java.util.Collection;

import oracle.toplink.internal.databaseaccess.DatabasePlatform;
import oracle.toplink.queryframework.ReadObjectQuery;
import oracle.toplink.sessions.DatasourceLogin;
import oracle.toplink.sessions.Session;
import oracle.toplink.sessions.UnitOfWork;

public class ClientSession implements Session {

	private ServerSession parent;

	ClientSession(ServerSession parent) {
		this.parent = parent;
	}

	public String getName() {
		return parent.getName();
	}

	public DatasourceLogin getDatasourceLogin() {
		return parent.getDatasourceLogin();
	}

	public DatabasePlatform getPlatform() {
		return parent.getPlatform();
	}

	public UnitOfWork acquireUnitOfWork() {
		return new UnitOfWork(parent);
	}

	public Object executeQuery(ReadObjectQuery query) {
		return parent.read(query.getReferenceClass(), query.getSelectionCriteria());
	}

	/**
	 * The stored state of the object (as a new copy), or null when it is not stored.
	 */
	public Object refreshObject(Object object) {
		return parent.read(object);
	}

	/**
	 * Deletes them at once, in a unit of work of its own.
	 */
	public void deleteAllObjects(Collection objects) {
		UnitOfWork uow = acquireUnitOfWork();
		uow.deleteAllObjects(objects);
		uow.commit();
	}
}
