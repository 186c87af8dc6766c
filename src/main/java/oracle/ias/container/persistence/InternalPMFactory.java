/*
 * Builds a new persistence manager of either kind for an application on each call and never caches
 * it. The constructor records itself, so getInstance then keeps returning that first factory.
 */
package oracle.ias.container.persistence;

public class InternalPMFactory {
	private static InternalPMFactory factoryInstance = null;

	private InternalPMFactory() {
		factoryInstance = this;

	}

	public static InternalPMFactory getInstance() {
		if (factoryInstance == null)
			return new InternalPMFactory();
		else
			return factoryInstance;
	}
	public InternalPM createNonTransactionalInternalPM(ApplicationPersistence application) {
		return new NonTransactionalInternalPM(application);
	}

	public InternalPM createTransactionalInternalPM(ApplicationPersistence application) {
		return new TransactionalInternalPM(application);
	}
}
