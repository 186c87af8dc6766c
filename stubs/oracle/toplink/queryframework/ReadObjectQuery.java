// Stand-in for the object-relational mapper's single-object read query: the class read and the
// selection criterion its objects must meet.
package oracle.toplink.queryframework;

import oracle.toplink.expressions.Expression;

public class ReadObjectQuery {

	private Class referenceClass;
	private Expression selectionCriteria;
	private boolean checkCache = true;

	public ReadObjectQuery(Class referenceClass) {
		this.referenceClass = referenceClass;
	}

	public Class getReferenceClass() {
		return referenceClass;
	}

	public Expression getSelectionCriteria() {
		return selectionCriteria;
	}

	public void setSelectionCriteria(Expression selectionCriteria) {
		this.selectionCriteria = selectionCriteria;
	}

	/**
	 * Reads from the store even when a unit of work holds a working copy of the object.
	 */
	public void dontCheckCache() {
		checkCache = false;
	}

	public boolean shouldCheckCache() {
		return checkCache;
	}
}
