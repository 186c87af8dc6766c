package oracle.ias.container.persistence;

/**
 * This interface provides access to the container data.
 *
 */
public interface ApplicationPersistence {
	/**
	 * Instances serve as the map keys under which InternalPMManager keeps one manager of each
	 * kind.
	 */
	public boolean isInitialized();
}
