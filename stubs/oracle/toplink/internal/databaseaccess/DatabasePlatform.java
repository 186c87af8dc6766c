// Stand-in for the object-relational mapper's database platform: asks the session's database for
// its current time.
package oracle.toplink.internal.databaseaccess;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import oracle.toplink.exceptions.DatabaseException;
import oracle.toplink.sessions.Session;

public class DatabasePlatform {

	/**
	 * Reads CURRENT_TIMESTAMP through a connection of the session's login; sessionName names the
	 * session in the error message.
	 */
	public Timestamp getTimestampFromServer(Session session, String sessionName) {
		Connection connection = session.getDatasourceLogin().connect();
		try {
			Statement statement = connection.createStatement();
			ResultSet result = statement.executeQuery("SELECT CURRENT_TIMESTAMP");
			result.next();
			return result.getTimestamp(1);
		} catch (SQLException e) {
			throw new DatabaseException("Session " + sessionName + ": " + e.getMessage(), e);
		} finally {
			try {
				connection.close();
			} catch (SQLException e) {
				// the timestamp has been read or the error is already thrown
			}
		}
	}
}
