// Stand-in for the object-relational mapper's expression builder: the start of a selection
// criterion on the objects a query reads.
package oracle.toplink.expressions;

public class ExpressionBuilder {

	public ExpressionBuilder() {
	}

	/**
	 * The attribute of that name, to be compared.
	 */
	public Expression get(String attributeName) {
		return new Expression(attributeName, null, false);
	}
}
