// Stand-in for the object-relational mapper's session interface: what server and client sessions
// share here.
package oracle.toplink.sessions;

public interface Session {

	/**
	 * The login whose connector reaches the database.
	 */
	DatasourceLogin getDatasourceLogin();
}
