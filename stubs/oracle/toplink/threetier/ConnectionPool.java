// Stand-in for the object-relational mapper's connection pool: only its login is used.
package oracle.toplink.threetier;

import oracle.toplink.sessions.DatasourceLogin;

public class ConnectionPool {

	private DatasourceLogin login;

	public ConnectionPool(DatasourceLogin login) {
		this.login = login;
	}

	public DatasourceLogin getLogin() {
		return login;
	}
}
