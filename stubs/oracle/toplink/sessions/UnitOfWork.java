// Stand-in for the object-relational mapper's unit of work: working copies of objects are
// registered, merged into, refreshed or marked deleted, and commit writes them to the server
// session's in-memory store (deep-merged ones with the domain objects they refer to) and removes
// the deleted ones. Objects are matched by class and primary key (the "id" attribute).
package oracle.toplink.sessions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import oracle.toplink.expressions.Expression;
import oracle.toplink.internal.helper.Helper;
import oracle.toplink.queryframework.ReadObjectQuery;
import oracle.toplink.threetier.ServerSession;

public class UnitOfWork implements Session {

	private ServerSession parent;
	private List clones = new ArrayList();
	private IdentityHashMap deepClones = new IdentityHashMap();
	private List deleted = new ArrayList();

	public UnitOfWork(ServerSession parent) {
		this.parent = parent;
	}

	public DatasourceLogin getDatasourceLogin() {
		return parent.getDatasourceLogin();
	}

	/**
	 * The working copy of the object: the one registered already, else a copy of the stored object
	 * with its primary key, else (a new object) a copy of the object itself.
	 */
	public Object registerObject(Object object) {
		Object clone = findClone(object);
		if (clone != null) {
			return clone;
		}
		Object stored = Helper.getPrimaryKey(object) == null ? null : parent.read(object);
		clone = stored != null ? stored : Helper.copy(object);
		clones.add(clone);
		return clone;
	}

	public Vector registerAllObjects(Collection objects) {
		Vector result = new Vector();
		for (Iterator it = objects.iterator(); it.hasNext();) {
			result.add(registerObject(it.next()));
		}
		return result;
	}

	/**
	 * A new object of the class, registered; it must get its id before commit.
	 */
	public Object newInstance(Class domainClass) {
		Object object = Helper.newInstance(domainClass, null);
		clones.add(object);
		return object;
	}

	/**
	 * Copies the object's attributes into its working copy and returns the working copy.
	 */
	public Object mergeClone(Object object) {
		Object clone = registerObject(object);
		if (clone != object) {
			Helper.copyAttributes(object, clone);
		}
		return clone;
	}

	/**
	 * As mergeClone; on commit the domain objects it refers to are written as well.
	 */
	public Object deepMergeClone(Object object) {
		Object clone = mergeClone(object);
		deepClones.put(clone, clone);
		return clone;
	}

	/**
	 * Sets the working copy to the stored state; null when the object is not stored.
	 */
	public Object refreshObject(Object object) {
		Object stored = parent.read(object);
		if (stored == null) {
			return null;
		}
		Object clone = registerObject(object);
		Helper.copyAttributes(stored, clone);
		return clone;
	}

	public void deleteObject(Object object) {
		Object clone = findClone(object);
		if (clone != null) {
			clones.remove(clone);
			deepClones.remove(clone);
		}
		deleted.add(object);
	}

	public void deleteAllObjects(Collection objects) {
		for (Iterator it = objects.iterator(); it.hasNext();) {
			deleteObject(it.next());
		}
	}

	/**
	 * A registered working copy that meets the criteria (unless the query does not check the
	 * cache), else the stored object, registered.
	 */
	public Object executeQuery(ReadObjectQuery query) {
		Expression criteria = query.getSelectionCriteria();
		if (query.shouldCheckCache()) {
			for (int i = 0; i < clones.size(); i++) {
				Object clone = clones.get(i);
				if (query.getReferenceClass().isInstance(clone)
						&& (criteria == null || criteria.doesConform(clone))) {
					return clone;
				}
			}
		}
		Object object = parent.read(query.getReferenceClass(), criteria);
		return object == null ? null : registerObject(object);
	}

	/**
	 * Writes the working copies and removes the deleted objects; the unit of work is empty after.
	 */
	public void commit() {
		for (int i = 0; i < clones.size(); i++) {
			Object clone = clones.get(i);
			parent.write(clone);
			if (deepClones.containsKey(clone)) {
				List referenced = Helper.getReferencedDomainObjects(clone);
				for (int j = 0; j < referenced.size(); j++) {
					parent.write(referenced.get(j));
				}
			}
		}
		for (int i = 0; i < deleted.size(); i++) {
			parent.delete(deleted.get(i));
		}
		clones.clear();
		deepClones.clear();
		deleted.clear();
	}

	private Object findClone(Object object) {
		Object key = Helper.getPrimaryKey(object);
		for (int i = 0; i < clones.size(); i++) {
			Object clone = clones.get(i);
			if (clone == object) {
				return clone;
			}
			if (key != null && clone.getClass() == object.getClass()
					&& key.equals(Helper.getPrimaryKey(clone))) {
				return clone;
			}
		}
		return null;
	}
}
