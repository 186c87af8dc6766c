/*
 * Keeps one transactional and one non-transactional persistence manager per application, created
 * through the factory on first request and held in two maps keyed by the application object. Each
 * map is guarded by locking on the map itself. The current application is read from the calling
 * thread's state.
 */
package oracle.ias.container.persistence;

import com.dorbevel.server.ThreadState;

import java.util.HashMap;
import java.util.Map;

public class InternalPMManager {
	private static InternalPMManager managerInstance = null;
	private Map transactionalPM;
	private Map nonTransactionalPM;
	

	/**
	 * The constructor stores itself as the shared instance, so the synchronized getInstance builds
	 * it only once.
	 */
	private InternalPMManager() {
		transactionalPM = new HashMap();
		nonTransactionalPM = new HashMap();
		managerInstance = this;
		
	}

	public static synchronized InternalPMManager getInstance() {
		if (managerInstance == null)
			return new InternalPMManager();
		else
			return managerInstance;
	}
	/**
	 * Lookup and insert run under one lock on the map, so two threads asking for the same
	 * application get the same manager, not two.
	 */
	public InternalPM getTransactionalPM(ApplicationPersistence application) {
		synchronized(transactionalPM) {
		 InternalPM aPM = getInternalTransactionalPM(application);
		 if (aPM == null) {
			 aPM = InternalPMFactory.getInstance().createTransactionalInternalPM(application);
			 addToTransactionalPM(application,aPM);
		 }
		return aPM;
		}
	}
	
	public InternalPM getNonTransactionalPM(ApplicationPersistence application) {
		synchronized(nonTransactionalPM) {
		 InternalPM aPM = getInternalNonTransactionalPM(application);
		 if (aPM == null) {
			 aPM = InternalPMFactory.getInstance().createNonTransactionalInternalPM(application);
			 addToNonTransactionalPM(application,aPM);
		 }
		return aPM;
		}
	}
	
	/**
	 * Fetches each manager through the public getters, which create and cache one when none
	 * exists, then destroys it before dropping its map entry.
	 */
	public void remove(ApplicationPersistence application) {
		InternalPM aNonTxPM = getNonTransactionalPM(application);
		if (aNonTxPM != null) {
			aNonTxPM.destroy();
			synchronized(nonTransactionalPM) {
				nonTransactionalPM.remove(application);
			}
		}
		InternalPM aTxPM = getTransactionalPM(application);
		if (aTxPM != null) {
			aTxPM.destroy();
			synchronized(transactionalPM) {
				transactionalPM.remove(application);
			}
		}
	}
	
	
	/**
	 * These private helpers take no lock themselves; every caller already holds the matching map's
	 * lock.
	 */
	private InternalPM getInternalTransactionalPM(Object key) {
		return (InternalPM)transactionalPM.get(key);
	}
	
	private InternalPM getInternalNonTransactionalPM(Object key) {
		return (InternalPM)nonTransactionalPM.get(key);
	}


	
	private void addToTransactionalPM(Object key, InternalPM persistenceManager) {
		transactionalPM.put(key,persistenceManager);
	}
	
	private void addToNonTransactionalPM(Object key, InternalPM persistenceManager) {
		nonTransactionalPM.put(key,persistenceManager);
	}

	
	public ApplicationPersistence getCurrentApplicationPersistence() {
		ApplicationPersistence anApplication = null;
		try {
			anApplication = ThreadState.getCurrentState().getContextContainer().getApplication();
		} catch (Exception e) {
			// Any failure reading the thread state is rethrown carrying only the original message.
			throw new InternalPersistenceException(e.getMessage());
		}
		return anApplication;
	}
}
