// Stand-in for the object-relational mapper's selection expression: an attribute, or an attribute
// compared for equality with a value, evaluated against objects held in memory.
package oracle.toplink.expressions;

import oracle.toplink.internal.helper.Helper;

public class Expression {

	private String attributeName;
	private Object value;
	private boolean comparison;

	Expression(String attributeName, Object value, boolean comparison) {
		this.attributeName = attributeName;
		this.value = value;
		this.comparison = comparison;
	}

	public Expression equal(Object value) {
		return new Expression(attributeName, value, true);
	}

	/**
	 * True when the object's attribute equals the value; an object without the attribute does not
	 * conform.
	 */
	public boolean doesConform(Object object) {
		if (!comparison) {
			throw new IllegalStateException("Expression on " + attributeName + " compares nothing");
		}
		if (Helper.getField(object.getClass(), attributeName) == null) {
			return false;
		}
		Object attribute = Helper.getAttribute(object, attributeName);
		return attribute == null ? value == null : attribute.equals(value);
	}
}
