package oracle.ias.container.persistence;

/**
 * Thrown by the internal persistence managers; unchecked, so the InternalPM methods need not
 * declare it.
 */
public class InternalPersistenceException extends RuntimeException {

	public InternalPersistenceException(String message) {
		super(message);
	}
}
