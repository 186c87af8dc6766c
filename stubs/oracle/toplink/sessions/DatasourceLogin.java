// Stand-in for the object-relational mapper's login: the connector and the credentials it
// connects with.
package oracle.toplink.sessions;

import java.sql.Connection;
import java.util.Properties;

import oracle.toplink.exceptions.DatabaseException;

public class DatasourceLogin {

	private Connector connector;
	private String userName;
	private String password;

	public DatasourceLogin(Connector connector) {
		this.connector = connector;
	}

	public Connector getConnector() {
		return connector;
	}

	public void setConnector(Connector connector) {
		this.connector = connector;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * The stand-in does not encrypt: the password is kept as given.
	 */
	public void setEncryptedPassword(String password) {
		this.password = password;
	}

	/**
	 * A copy with the same connector and credentials.
	 */
	public DatasourceLogin copy() {
		DatasourceLogin copy = new DatasourceLogin(connector);
		copy.userName = userName;
		copy.password = password;
		return copy;
	}

	public Connection connect() {
		if (connector == null) {
			throw new DatabaseException("The login has no connector");
		}
		Properties properties = new Properties();
		if (userName != null) {
			properties.setProperty("user", userName);
		}
		if (password != null) {
			properties.setProperty("password", password);
		}
		return connector.connect(properties);
	}
}
