/*
 * Subclass of the non-transactional manager that changes only the three-argument session setup and
 * isTransactional; all reads, writes and lifecycle are inherited.
 */
package oracle.ias.container.persistence;

import oracle.toplink.threetier.ServerSession;
import oracle.toplink.tools.sessionconfiguration.XMLSessionConfigLoader;
import oracle.toplink.tools.sessionmanagement.SessionManager;

public class TransactionalInternalPM extends NonTransactionalInternalPM
		implements InternalPM {

	protected TransactionalInternalPM(ApplicationPersistence application) {
		super(application);
	}

	public boolean isTransactional() {
		return false;
	}

	/**
	 * Unlike the parent's form, this does not set debugFlag, which keeps its earlier value, true
	 * by default.
	 */
	public void initSession(final String sessionFileName, 
			final String sessionName,
			final String defaultDataSourceName) {
		this.defaultDataSourceName = defaultDataSourceName;
		serverSession = (ServerSession) SessionManager.getManager().getSession(
				new XMLSessionConfigLoader(sessionFileName), sessionName,
				this.getClass().getClassLoader());

		initialized = true;

	}

}
