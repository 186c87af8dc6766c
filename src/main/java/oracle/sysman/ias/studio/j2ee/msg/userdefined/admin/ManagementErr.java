/*
 * Supplies the default English error and advice texts for the management console, keyed by
 * constant strings such as OPERATION_ERROR. ResourceBundle.getBundle loads it by its base name,
 * and it is the last bundle in each locale chain of this package. A key that a locale-specific
 * subclass lacks is therefore looked up here before MissingResourceException is raised.
 */
package oracle.sysman.ias.studio.j2ee.msg.userdefined.admin;

import java.util.ListResourceBundle;

/**
 *
 * Error strings.
 */

public class ManagementErr extends ListResourceBundle {

    /**
     * Must stay public and take no arguments, since ResourceBundle.getBundle creates the bundle by
     * reflection through this constructor.
     */
    public ManagementErr() {
        super();
    }

    /**
     * ListResourceBundle calls this on the first lookup and copies the pairs into its own map. A
     * null key or value in the table makes that load fail with NullPointerException.
     */
    public Object[][] getContents() { return contents; }
    /**
     * Key and text pairs. OPERATION_EXEC_FAILED_WITH_MSG holds a MessageFormat slot, so formatting
     * it with the argument "timeout" gives "Failed to execute operation. timeout". The trailing
     * spaces in CLUSTER_MBEAN_SERVER_EXCEPTION are part of the returned string.
     */
    static final Object[][] contents =
    {
        { "ATTRIBUTE_SET_ERROR", "An error occurred when updating attributes." },
        { "OPERATION_ERROR", "An error occurred when executing operation." },
        { "NOTIFICATION", "An error occurred when subscribe notifications." },
        { "PREPARE_PAGE_ERROR", "An error occurred when preparing page." },
        { "ATTRIBUTE_NOT_BEEN_SET", "Attributes are not being updated properly." },
        { "MSG_INVALID_DATA", "The data entered is invalid." },
        { "MSG_INVALID_DATA_BY_SERVER", "The data entered is not accepted by server." },
        { "INVALID_ATTRIBUTE_VALUE", "Attribute is not being updated. The data entered is invalid" },
        { "ATTRIBUTE_NOT_BEEN_SET_BY_SERVER", "Attribute is not being updated. The data entered is not accepted by server."},
        { "ATTRIBUTE_NOT_UPDATED_BY_ERROR", "Attribute is not being updated. An error occurred when updating attributes."},
        { "OPERATION_EXEC_FAILED_WITH_MSG", "Failed to execute operation. {0}"},
        { "OPERATION_EXEC_FAILED_WITHOUT_MSG", "Failed to execute operation."},
        { "OPERATION_INVALID_PARAM", "The data entered for following parameters is invalid."},
        { "COLLECTION_EDITOR_INVALID_DATA", "The data entered is invalid."},
        { "CLUSTER_MBEAN_SERVER_EXCEPTION", "An exception occurred when querying cluster mbean server.  Common causes for this failure are an authentication error or a JMX protocol mismatch.  The administrator password for each OC4J instance in the Group must be the same as the administrator password for the OC4J instance on which ascontrol is running.  The JMX protocol is specified by the property oracle.oc4j.jmx.internal.connection.protocol and the remote OC4J instance must be configured to use that protocol.  "},
        { "CLUSTER_MBEAN_SERVER_EXCEPTION_AUTH", "This failure is often caused by an authentication error.  The administrator password for each OC4J instance in the Group must be the same as the administrator password for the OC4J instance on which ascontrol is running." },
        { "NO_JMX_TARGET", "Error connecting to the managed target. Click the Back button to login to Application Server Control Console."}
    };
}
