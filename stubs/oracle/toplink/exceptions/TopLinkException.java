// Stand-in for the object-relational mapper's base exception (the mapper is not rebuilt; see
// oracle.toplink.threetier.ServerSession).
package oracle.toplink.exceptions;

public class TopLinkException extends RuntimeException {

	public TopLinkException(String message) {
		super(message);
	}

	public TopLinkException(String message, Throwable cause) {
		super(message, cause);
	}
}
