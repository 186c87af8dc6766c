// Stand-in for the object-relational mapper's database exception: thrown when the database (or the
// in-memory store that stands in for it) refuses an operation.
package oracle.toplink.exceptions;

public class DatabaseException extends TopLinkException {

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
