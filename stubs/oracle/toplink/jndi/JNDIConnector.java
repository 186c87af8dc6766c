// Stand-in for the object-relational mapper's JNDI connector: connects through the data source
// bound under a name, looked up in the given context (an InitialContext when there is none).
package oracle.toplink.jndi;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.toplink.exceptions.DatabaseException;
import oracle.toplink.sessions.Connector;

public class JNDIConnector implements Connector {

	private Context context;
	private String name;

	public JNDIConnector(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public Context getContext() {
		return context;
	}

	public Connection connect(Properties properties) {
		DataSource dataSource;
		try {
			Context c = context != null ? context : new InitialContext();
			dataSource = (DataSource)c.lookup(name);
		} catch (NamingException e) {
			throw new DatabaseException("Cannot look up data source " + name + ": " + e.getMessage(), e);
		}
		try {
			String user = properties.getProperty("user");
			if (user != null) {
				return dataSource.getConnection(user, properties.getProperty("password"));
			}
			return dataSource.getConnection();
		} catch (SQLException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}
}
