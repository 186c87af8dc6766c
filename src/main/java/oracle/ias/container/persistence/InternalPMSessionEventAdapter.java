/*
 * Before a server session logs in, clears the stored user name and password on both its main login
 * and its read pool login, and points each JNDI connector at the application manager's default
 * data source. The manager is the transactional one when the session has an external transaction
 * controller, and the non-transactional one otherwise.
 */
package oracle.ias.container.persistence;

import javax.naming.Context;

import oracle.toplink.jndi.JNDIConnector;
import oracle.toplink.sessions.Connector;
import oracle.toplink.sessions.DatasourceLogin;
import oracle.toplink.sessions.SessionEvent;
import oracle.toplink.sessions.SessionEventAdapter;
import oracle.toplink.threetier.ServerSession;

public class InternalPMSessionEventAdapter extends SessionEventAdapter {
	public InternalPMSessionEventAdapter() {}

	public void preLogin(SessionEvent event) {
	  int logLevel = 0;
	  ServerSession aSession = (ServerSession)event.getSession(); 
	  ApplicationPersistence anApplication = InternalPMManager.getInstance().getCurrentApplicationPersistence();
	  InternalPM aPM;
	  if (aSession.getExternalTransactionController() != null) {
		  aPM = InternalPMManager.getInstance().getTransactionalPM(anApplication);
	  } else {
		  aPM = InternalPMManager.getInstance().getNonTransactionalPM(anApplication);
	  }
	  
	  // In debug mode the level stays 0; otherwise the session log level becomes 8.
	  logLevel =  aPM.isDebug()? logLevel:8;
	  
	  DatasourceLogin aLogin = aSession.getDatasourceLogin();
	  aLogin.setUserName(null);
	  aLogin.setEncryptedPassword(null);
	  setupDatasource(aLogin, aPM.getDefaultDataSourceName());	
	  
	  
	  aLogin = aSession.getReadConnectionPool().getLogin();
	  aLogin.setUserName(null);
	  aLogin.setEncryptedPassword(null);
	  setupDatasource(aLogin, aPM.getDefaultDataSourceName());	
	  
	  aSession.setLogLevel(logLevel);
	  
	}
	
	private void setupDatasource(DatasourceLogin aLogin, String aDatasourceName) {

		
		// Only JNDI connectors are replaced, reusing their naming context with the new data source
		// name; other connectors are left as they are.
		Connector aConnector = aLogin.getConnector();
		if (aConnector instanceof JNDIConnector) {
			Context aContext = ((JNDIConnector)aConnector).getContext();
			aConnector = new JNDIConnector(aContext,aDatasourceName);
			aLogin.setConnector(aConnector);
		}
	}

}
