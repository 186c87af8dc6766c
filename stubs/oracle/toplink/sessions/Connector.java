// Stand-in for the object-relational mapper's connector: how a login gets its JDBC connection.
package oracle.toplink.sessions;

import java.sql.Connection;
import java.util.Properties;

public interface Connector {

	/**
	 * properties may hold "user" and "password".
	 */
	Connection connect(Properties properties);
}
