/*
 * Provides the French error texts for the keys of the base bundle. ResourceBundle.getBundle
 * returns it for French locales that have no subclass of their own, such as fr_FR or fr_BE. It is
 * also the parent of ManagementErr_fr_CA, so Canadian French lookups fall through to this table
 * before reaching the English base bundle.
 */
package oracle.sysman.ias.studio.j2ee.msg.userdefined.admin;

import java.util.ListResourceBundle;

/**
 *
 * Error messages.
 */

public class ManagementErr_fr extends ListResourceBundle {

    /**
     * Public no-argument constructor, as ResourceBundle.getBundle requires for creating the bundle
     * by reflection.
     */
    public ManagementErr_fr() {
        super();
    }

    /**
     * ListResourceBundle loads this table into its map on the first lookup, and a null key or
     * value makes that load throw NullPointerException.
     */
    public Object[][] getContents() { return contents; }
    /**
     * The doubled apostrophes in the two OPERATION_EXEC_FAILED entries are MessageFormat escapes.
     * Formatting OPERATION_EXEC_FAILED_WITH_MSG with "x" gives "Echec de l'exécution de
     * l'opération. x". The other entries use a single apostrophe, which getString returns
     * unchanged. Passed through MessageFormat, that single quote would start a quoted section and
     * would not appear in the output.
     */
    static final Object[][] contents =
    {
        { "ATTRIBUTE_SET_ERROR", "Une erreur s'est produite lors de la mise \u00e0 jour des attributs." },
        { "OPERATION_ERROR", "Une erreur s'est produite lors de l'ex\u00e9cution de l'op\u00e9ration." },
        { "NOTIFICATION", "Une erreur s'est produite lors de l'abonnement aux notifications." },
        { "PREPARE_PAGE_ERROR", "Une erreur s'est produite lors de la pr\u00e9paration de la page." },
        { "ATTRIBUTE_NOT_BEEN_SET", "Les attributs n'ont pas \u00e9t\u00e9 mis \u00e0 jour correctement." },
        { "MSG_INVALID_DATA", "Les donn\u00e9es entr\u00e9es ne sont pas valides." },
        { "MSG_INVALID_DATA_BY_SERVER", "Les donn\u00e9es entr\u00e9es ne sont pas accept\u00e9es par le serveur." },
        { "INVALID_ATTRIBUTE_VALUE", "L'attribut n'est pas en cours de mise \u00e0 jour. Les donn\u00e9es entr\u00e9es ne sont pas valides"},
        { "ATTRIBUTE_NOT_BEEN_SET_BY_SERVER", "L'attribut n'est pas en cours de mise \u00e0 jour. Les donn\u00e9es entr\u00e9es ne sont pas accept\u00e9es par le serveur."},
        { "ATTRIBUTE_NOT_UPDATED_BY_ERROR", "L'attribut n'a pas \u00e9t\u00e9 mis \u00e0 jour. Une erreur s'est produite lors de la mise \u00e0 jour des attributs."},
        { "OPERATION_EXEC_FAILED_WITH_MSG", "Echec de l''ex\u00e9cution de l''op\u00e9ration. {0}"},
        { "OPERATION_EXEC_FAILED_WITHOUT_MSG", "Echec de l''ex\u00e9cution de l''op\u00e9ration."},
        { "OPERATION_INVALID_PARAM", "Les donn\u00e9es entr\u00e9es pour les param\u00e8tres suivants ne sont pas valides."},
        { "COLLECTION_EDITOR_INVALID_DATA", "Les donn\u00e9es entr\u00e9es ne sont pas valides."},
        { "CLUSTER_MBEAN_SERVER_EXCEPTION", "Une exception s'est produite lors de l'interrogation du serveur de MBeans. Causes possibles de cet \u00e9chec : erreur d'authentification ou non-correspondance de protocoles JMX. Le mot de passe administrateur de chaque instance OC4J du groupe doit \u00eatre identique au mot de passe administrateur de l'instance OC4J sur laquelle ascontrol est en cours d'ex\u00e9cution. Le protocole JMX est sp\u00e9cifi\u00e9 par la propri\u00e9t\u00e9 oracle.oc4j.jmx.internal.connection.protocol et l'instance OC4J distante doit \u00eatre configur\u00e9e pour utiliser ce protocole.  "},
        { "CLUSTER_MBEAN_SERVER_EXCEPTION_AUTH", "Cet \u00e9chec est souvent d\u00fb \u00e0 une erreur d'authentification. Le mot de passe administrateur de chaque instance OC4J du groupe doit \u00eatre identique \u00e0 celui utilis\u00e9 pour l'instance OC4J sur laquelle ascontrol est en cours d'ex\u00e9cution." },
        { "NO_JMX_TARGET", "Erreur lors de la connexion \u00e0 la cible g\u00e9r\u00e9e. Cliquez sur le bouton Pr\u00e9c\u00e9dent pour vous connecter \u00e0 la console Application Server Control."}

    };
}
