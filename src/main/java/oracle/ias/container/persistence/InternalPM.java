package oracle.ias.container.persistence;

import oracle.toplink.threetier.ClientSession;

/**
 * Persistence manager bound to one application; calls other than initSession and isInitialized
 * expect initSession to have run first.
 */
public interface InternalPM {

	/**
	 * Returns the client session associated to this Internal Persistence Manager
	 * @return
	 */
	public ClientSession getClientSession();

	/**
	 * Merges the object into a new unit of work and commits it.
	 * @param theObject
	 */
	public void writeObject(final Object theObject);

	/**
	 * Deletes the object in a new unit of work and commits it.
	 * @param theObject
	 */
	public void deleteObject(final Object theObject);

	/**
	 * Returns an object from the database by its id
	 * 
	 * @param objectclass
	 * @param theObjectId
	 * @return
	 */
	public Object selectById(final Class objectclass, final Object theObjectId);

	/**
	 * Returns an attached copy of the passed in domain object.
	 * @param object
	 * @return
	 */
	public Object refreshObject(final Object object);

	/**
	 * Check if an instance of Internal Persistence Manager
	 * has been initialized.
	 *  
	 */
	public boolean isInitialized();

	public boolean isTransactional();
	
	/**
	 * Read by the session event adapter at login: true keeps log level 0, false sets it to 8.
	 */
	public boolean isDebug();

	/**
	 * Releases the Internal Persistence Manager
	 */
	public void destroy();

	/**
	 * Initializes an Internal Persistence Manager using a TopLink session defined in "sessionFileName".
	 * The TopLink session is referenced by the name passed in "sessionName".
	 * The default Datasource name is passed in "defaultDataSourceName".
	 * @param sessionFileName
	 * @param sessionName
	 * @param defaultDataSourceName
	 */
	public void initSession(final String sessionFileName, final String sessionName,
			final String defaultDataSourceName);

	/**
	 * Same as the three-argument form, but also stores the debug flag that isDebug returns.
	 */
	public void initSession(final String sessionFileName, final String sessionName,
			final String defaultDataSourceName, final boolean debug);
	
	public void createTables(oracle.toplink.tools.schemaframework.TableCreator tc);

	public String getDefaultDataSourceName();
	public String getSessionName();

	/**
	 * Current time read from the database server, not from the local clock.
	 */
	public java.sql.Timestamp getDatabaseTimeStamp();

}
