/*
 * Defines string constants, each pairing a symbolic name with a message identifier made of "J2EE
 * EJB-" and a numeric code; there is no behaviour, only values that other code reads by name.
 * Every field is a compile-time constant, so Java copies its literal into each class that refers
 * to it, and a changed value takes effect in those classes only after they are recompiled. Codes
 * are grouped by their leading digits, and the groups are declared in rising order, with one
 * exception noted where it sits.
 */
package oracle.j2ee.logging;

/**
 * Fields of an interface are implicitly public, static and final, so the explicit modifiers below
 * change nothing. A class reaches the constants by qualified name, by implementing the interface,
 * or by static import. Every value here is distinct, so each identifier maps back to exactly one
 * constant name. Since the values are ordinary String objects, they should be compared with equals
 * rather than ==.
 */
public interface EJBMessageIDs {
    /**
     * First group, codes 00001 to 00010 in unbroken order. The numeric part is not fixed width:
     * these groups use five digits while the last two groups use six, so a parser that expects
     * exactly five digits after the hyphen would reject those later identifiers.
     */
    public static final String KEY_AUTO_CREATE_TABLE    = "J2EE EJB-00001";
    public static final String KEY_AUTO_DELETE_TABLE    = "J2EE EJB-00002";
    public static final String KEY_SQL_STATE            = "J2EE EJB-00003";
    public static final String KEY_SQL_MESSAGE          = "J2EE EJB-00004";
    public static final String KEY_SQL_VENDOR           = "J2EE EJB-00005";
    public static final String KEY_ERROR_GET_DATASOURCENAME = "J2EE EJB-00006";
    public static final String KEY_ERROR_GET_DATASOURCETYPE = "J2EE EJB-00007";
    public static final String KEY_ERROR_CREATE_WRAPPER_DIR = "J2EE EJB-00008";
    public static final String KEY_ERROR_WRITE_PERMISSION = "J2EE EJB-00009";
    public static final String KEY_GENERATED_STUBS = "J2EE EJB-00010";

    /**
     * Second group, 02001 to 02015 consecutive; the run then resumes at 02020 on the key after the
     * next blank line.
     */
    public static final String KEY_NULL_HOME_FROM_EJBPACKAGE = "J2EE EJB-02001";
    public static final String KEY_NULL_SFSOBJECT            = "J2EE EJB-02002";
    public static final String KEY_DUPLICATE_TABLE_CREATION  = "J2EE EJB-02003";
    public static final String KEY_TIMEOUT                   = "J2EE EJB-02004";
    public static final String KEY_INSTANCE_THRESHOLD        = "J2EE EJB-02005";
    public static final String KEY_MEMORY_THRESHOLD          = "J2EE EJB-02006";
    public static final String KEY_NAMING_EXCEPTION          = "J2EE EJB-02007";
    public static final String KEY_MDB_RETRY_EXCEEDED        = "J2EE EJB-02008";
    public static final String KEY_MDB_PROVIDER_EXCEPTION    = "J2EE EJB-02009";
    public static final String KEY_MDB_ONMESSAGE_EXCEPTION   = "J2EE EJB-02010";
    public static final String KEY_MDB_MESSAGE_RECEIVED      = "J2EE EJB-02011";
    public static final String KEY_MDB_RETRY_CONNECTION      = "J2EE EJB-02012";
    public static final String KEY_MDB_SHUTDOWN_EXCEPTION    = "J2EE EJB-02013";
    public static final String KEY_MDB_NO_CONSUMERS          = "J2EE EJB-02014";
    /**
     * Last of the unbroken 02xxx run.
     */
    public static final String KEY_MDB_RETRY_PAUSE           = "J2EE EJB-02015";

    /**
     * Numbers 02016 to 02019 are not assigned anywhere in this interface, so this key stands apart
     * from the run above it.
     */
    public static final String KEY_CMT_USERTRANSACTION       = "J2EE EJB-02020";

    /**
     * Third group, starting at 03001. It runs across the following blocks up to 03047, so the
     * blank lines and the doc comment further down split it visually but not numerically.
     */
    public static final String KEY_NO_BEANS_IN_EJBMODULE     = "J2EE EJB-03001";
    public static final String KEY_MULTIPLE_PM_ENTRIES       = "J2EE EJB-03002";
    public static final String KEY_EX_NOTIFYING_PLUGGABLEPMS = "J2EE EJB-03003";
    public static final String KEY_GETTING_DATASOURCENAME_FAILED = "J2EE EJB-03004";
    public static final String KEY_PM_NAME_REMOVED           = "J2EE EJB-03005";
    public static final String KEY_NATIVE_CMP_DEPRECATED     = "J2EE EJB-03006";
    public static final String KEY_TAGS_FOR_STATEFUL         = "J2EE EJB-03007";
    public static final String KEY_DEPLOYMENT_MODULE_DEPLOYED = "J2EE EJB-03008";
    public static final String KEY_ERROR_LOADING_MODULE      = "J2EE EJB-03009";
    public static final String KEY_PM_CLASS_NOT_FOUND        = "J2EE EJB-03010";
    public static final String KEY_ILLEGAL_ACCESS_PM_CLASS   = "J2EE EJB-03011";
    public static final String KEY_PM_NOT_IMPLEMENTED_INTERFACE = "J2EE EJB-03012";
    public static final String KEY_BIND_MDB_HOME             = "J2EE EJB-03013";
    public static final String KEY_BIND_REMOTE_HOME          = "J2EE EJB-03014";
    public static final String KEY_BIND_REMOTE_BEAN_FACTORY  = "J2EE EJB-03015";
    public static final String KEY_BIND_LOCAL_HOME           = "J2EE EJB-03016";
    public static final String KEY_BIND_LOCAL_BEAN_FACTORY   = "J2EE EJB-03017";
    public static final String KEY_UNBIND_HOME               = "J2EE EJB-03018";
    public static final String KEY_NOTIFY_PMS                = "J2EE EJB-03019";
    public static final String KEY_UNABLE_LOAD_CLASS         = "J2EE EJB-03020";
    public static final String KEY_METHOD_PARAMS_IGNORED     = "J2EE EJB-03021";
    public static final String KEY_TIMEOUT_TRANSACTION_TYPE  = "J2EE EJB-03022";
    public static final String KEY_CREATE_TRANSACTION_TYPE   = "J2EE EJB-03023";
    public static final String KEY_OLD_PESSIMISTIC_LOCKING_MODE   = "J2EE EJB-03024";
    public static final String KEY_PERSISTENCE_MANAGER_WITH_NO_CMP = "J2EE EJB-03025";
    public static final String KEY_OLD_COMPILE = "J2EE EJB-03026";
    public static final String KEY_DEPLOYMENT_FAILURE = "J2EE EJB-03027";
    public static final String KEY_PM_NAME_ENABLED = "J2EE EJB-03028";
    public static final String KEY_IGNORING_PM = "J2EE EJB-03029";
    public static final String KEY_IGNORING_EJBQL = "J2EE EJB-03030";
    public static final String KEY_DISABLE_FINDER = "J2EE EJB-03031";
    public static final String KEY_DISABLE_SELECT = "J2EE EJB-03032";
    /**
     * 03033 is the last code before the doc-commented block, which picks up at 03034 with no gap.
     */
    public static final String KEY_USE_JAAS = "J2EE EJB-03033";
    
    /** EJB 3.0 entity and EJB 2.1 CMP bean persistence manager messages */
    public static final String KEY_INITIALIZING_PERSISTENCE_UNIT_MGR = "J2EE EJB-03034";
    /**
     * Codes 03035 to 03040 follow directly from 03034 on the preceding field, so the block under
     * the doc comment is still part of the 03xxx sequence.
     */
    public static final String KEY_PARSING_PERSISTENCE_XML = "J2EE EJB-03035";
    public static final String KEY_INITIALIZING_ENTITY_MANAGER_FACTORY = "J2EE EJB-03036";
    public static final String KEY_DESTROYING_PERSISTENCE_UNIT_MGR = "J2EE EJB-03037";
    public static final String KEY_CLOSING_ENTITY_MANAGER_FACTORY = "J2EE EJB-03038";
    public static final String KEY_USING_TOPLINK_PREVIEW_PP = "J2EE EJB-03039";
    public static final String KEY_BINDING_ENTITY_MANAGER_FACTORY = "J2EE EJB-03040";
    
    /**
     * These two resume at 03041, directly after the last entry of the block above.
     */
    public static final String KEY_INTERCEPTOR_ANNOT_DEPRECATED = "J2EE EJB-03041";
    public static final String KEY_LIFECYCLE_CALLBACK_CLASS_TAG  = "J2EE EJB-03042";
    
    /**
     * 03043 to 03046. Together with the constant declared among the 04xxx keys, they bring the
     * 03xxx sequence to 03047.
     */
    public static final String KEY_IGNORED_TAG = "J2EE EJB-03043";
    public static final String KEY_MISSING_SESSION_BEAN_TYPE = "J2EE EJB-03044";
    public static final String KEY_BEAN_TYPE_MISMATCH = "J2EE EJB-03045";
    public static final String KEY_SESSION_BIZ_INTERFACE_NOT_DEFINED = "J2EE EJB-03046";
    
    /**
     * Fourth group, 04001 to 04003, the only keys that begin with 04.
     */
    public static final String KEY_GET_DATASOURCE_TYPE       = "J2EE EJB-04001";
    public static final String KEY_CAN_NOT_CLEAN_BATCH       = "J2EE EJB-04002";
    public static final String KEY_UNCLOSED_CONNECTION       = "J2EE EJB-04003";
    /**
     * Although it is declared next to the 04xxx keys, this value takes the number after 03046 and
     * so belongs to the 03xxx sequence. Anything that groups keys by their numeric prefix will
     * place it with the 03xxx entries, not with its neighbours in the source.
     */
    public static final String KEY_TX_TYPE_MISMATCH = "J2EE EJB-03047";
    
    
    /**
     * Fifth group, 05001 to 05010, consecutive despite the blank lines that separate them into
     * three blocks.
     */
    public static final String KEY_EJB3_JDK15                       = "J2EE EJB-05001";
    public static final String KEY_WEBSERVICES_ANNOTATION           = "J2EE EJB-05002";
    public static final String KEY_FAIL_WEBSERVICES_ANNOTATION_LISTENER = "J2EE EJB-05003";

    public static final String KEY_EJB_NAME = "J2EE EJB-05004";

    public static final String KEY_WS_ENDPOINT = "J2EE EJB-05005";
    public static final String KEY_MESSAGE_LISTENER_INTERFACE = "J2EE EJB-05006";
    public static final String KEY_LOCAL_INTERFACE = "J2EE EJB-05007";
    public static final String KEY_REMOTE_INTERFACE = "J2EE EJB-05008";
    public static final String KEY_LOCAL_HOME_INTERFACE = "J2EE EJB-05009";
    public static final String KEY_REMOTE_HOME_INTERFACE = "J2EE EJB-05010";

    /**
     * Sixth group, 06001 to 06010, in unbroken order.
     */
    public static final String KEY_INITIALIZING_POOLING       = "J2EE EJB-06001";
    public static final String KEY_SHUTDOWN_BEAN_POOL        = "J2EE EJB-06002";
    public static final String KEY_EXPIRING_BEAN_INSTANCES    = "J2EE EJB-06003";
    public static final String KEY_MIN_INSTANCES_UPDATED      = "J2EE EJB-06004";
    public static final String KEY_MAX_INSTANCES_UPDATED      = "J2EE EJB-06005";
    public static final String KEY_ALLOCATE_CONTEXT           = "J2EE EJB-06006";
    public static final String KEY_RELEASE_CONTEXT            = "J2EE EJB-06007";
    public static final String KEY_CREATE_CONTEXT             = "J2EE EJB-06008";
    public static final String KEY_DESTROY_CONTEXT            = "J2EE EJB-06009";
    public static final String KEY_TIMEOUT_REACHED            = "J2EE EJB-06010";

    /**
     * Seventh group, 07001 to 07010, in unbroken order.
     */
    public static final String KEY_ENTITY_CONTEXT_DESTROYED   = "J2EE EJB-07001";
    public static final String KEY_ENTITY_CONTEXT_PASSIVATED  = "J2EE EJB-07002";
    public static final String KEY_ERROR_SFSB_PASSIVATION     = "J2EE EJB-07003";
    public static final String KEY_SFSB_CONTEXT_INSTANCE      = "J2EE EJB-07004";
    public static final String KEY_SFSB_TIMED_OUT             = "J2EE EJB-07005";
    public static final String KEY_SFSB_SESSION_INFO          = "J2EE EJB-07006";
    public static final String KEY_SFSB_SERIALIZING_SESSION   = "J2EE EJB-07007";
    public static final String KEY_SFSB_EJBACTIVATE           = "J2EE EJB-07008";
    public static final String KEY_SFSB_PASSIVATING_SESSIONS  = "J2EE EJB-07009";
    public static final String KEY_INVALIDATING_SESSIONS      = "J2EE EJB-07010";

    /**
     * Eighth group, 08001 to 08007, in unbroken order.
     */
    public static final String KEY_TRANSACTION_FOR_ROLLBACK   = "J2EE EJB-08001";
    public static final String KEY_TX_END_ERROR       = "J2EE EJB-08002";
    public static final String KEY_TX_RESUME_ERROR    = "J2EE EJB-08003";
    public static final String KEY_SYNC_MSG               = "J2EE EJB-08004";
    public static final String KEY_RETRY_MSG              = "J2EE EJB-08005";
    public static final String KEY_METHOD_EXCEPTION       = "J2EE EJB-08006";
    public static final String KEY_OPEN_TRANSACTION       = "J2EE EJB-08007";

    /**
     * Ninth group, 09001 to 09012. These are the last five-digit codes in the interface.
     */
    public static final String KEY_RMIIIOP_BEANS_AVAILABLE = "J2EE EJB-09001";
    public static final String KEY_RMIIIOP_BEANS_NOT_AVAILABLE = "J2EE EJB-09002";
    public static final String KEY_CANNOT_CREATE_HOME = "J2EE EJB-09003";
    public static final String KEY_CANNOT_CREATE_OBJ = "J2EE EJB-09004";
    public static final String KEY_CANNOT_REGISTER_EJB_HOME = "J2EE EJB-09005";
    public static final String KEY_CANNOT_UNREGISTER_EJB_HOME = "J2EE EJB-09006";
    public static final String KEY_ERROR_WHILE_UNDEPLOYING = "J2EE EJB-09007";
    public static final String KEY_CANNOT_CREATE_POA = "J2EE EJB-09008";
    public static final String KEY_CANNOT_SET_SERVANT_LOCATOR = "J2EE EJB-09009";
    public static final String KEY_CANNOT_CREATE_SERVANT = "J2EE EJB-09010";
    public static final String KEY_CANNOT_READ_EJB_ID = "J2EE EJB-09011";
    public static final String KEY_CANNOT_CHECK_IDENTITY = "J2EE EJB-09012";

    /**
     * From here on the codes have six digits. 100001 to 100005 form one block, and the next block
     * continues at 100006 without a gap.
     */
    public static final String KEY_GET_USER_INTERCEPTORS_START = "J2EE EJB-100001";
    public static final String KEY_GET_DEFAULT_INTERCEPTORS    = "J2EE EJB-100002";
    public static final String KEY_GET_CLASS_INTERCEPTORS      = "J2EE EJB-100003";
    public static final String KEY_GET_METHOD_INTERCEPTORS     = "J2EE EJB-100004";
    public static final String KEY_GET_USER_INTERCEPTORS_END   = "J2EE EJB-100005";

    /**
     * 100006 to 100009, completing the 100xxx run.
     */
    public static final String KEY_RUNTIME_INTERCEPTOR_BINDING_START = "J2EE EJB-100006";
    public static final String KEY_AUGMENT_RUNTIME_INTERCEPTOR_BINDING = "J2EE EJB-100007";
    public static final String KEY_OVERRIDE_RUNTIME_INTERCEPTOR_BINDING = "J2EE EJB-100008";
    public static final String KEY_RUNTIME_INTERCEPTOR_BINDING_END =  "J2EE EJB-100009";

    /**
     * Last group, 110001 and 110002. Like the 100xxx codes, these use six digits, so the lengths
     * of the identifiers differ from those of the earlier groups.
     */
    public static final String KEY_EJB_TIMER_EXCEPTION  = "J2EE EJB-110001";
    public static final String KEY_EJB_TIMER_MAX_CONCURRENT_TIMER = "J2EE EJB-110002";
}
