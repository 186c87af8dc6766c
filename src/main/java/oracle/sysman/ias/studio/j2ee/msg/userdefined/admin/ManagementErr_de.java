/*
 * Holds the German texts for the message keys of the base error bundle, and
 * ResourceBundle.getBundle chooses it for German locales. A request for Locale.GERMANY or de_AT
 * finds no country-specific class in this package, so it resolves to this bundle. Its parent is
 * the base bundle, so a key missing from this table is answered in English from the parent.
 */
package oracle.sysman.ias.studio.j2ee.msg.userdefined.admin;

import java.util.ListResourceBundle;

/**
 *
 * Error messages.
 */

public class ManagementErr_de extends ListResourceBundle {

    /**
     * Public no-argument constructor, required because ResourceBundle.getBundle creates the bundle
     * by reflection.
     */
    public ManagementErr_de() {
        super();
    }

    /**
     * Returns the static table as it is. ListResourceBundle reads it into its own map on the first
     * key lookup.
     */
    public Object[][] getContents() { return contents; }
    /**
     * Umlauts and other non-ASCII letters are written as Unicode escapes. The compiler turns them
     * into the real characters, so the strings come out the same whatever the encoding of the
     * source file. The {0} in OPERATION_EXEC_FAILED_WITH_MSG is filled by MessageFormat with the
     * detail text, and OPERATION_EXEC_FAILED_WITHOUT_MSG is the form with no slot.
     */
    static final Object[][] contents =
    {
        { "ATTRIBUTE_SET_ERROR", "Bei der Aktualisierung der Attribute ist ein Fehler aufgetreten." },
        { "OPERATION_ERROR", "Bei der Ausf\u00fchrung des Vorgangs ist ein Fehler aufgetreten." },
        { "NOTIFICATION", "Bei Subscribe-Benachrichtigungen ist ein Fehler aufgetreten." },
        { "PREPARE_PAGE_ERROR", "Bei der Vorbereitung der Seite ist ein Fehler aufgetreten." },
        { "ATTRIBUTE_NOT_BEEN_SET", "Die Attribute werden nicht richtig aktualisiert." },
        { "MSG_INVALID_DATA", "Die eingegebenen Daten sind ung\u00fcltig." },
        { "MSG_INVALID_DATA_BY_SERVER", "Die eingegebenen Daten werden vom Server nicht akzeptiert." },
        { "INVALID_ATTRIBUTE_VALUE", "Das Attribut wird nicht aktualisiert. Die eingegebenen Daten sind ung\u00fcltig."},
        { "ATTRIBUTE_NOT_BEEN_SET_BY_SERVER", "Das Attribut wird nicht aktualisiert. Die eingegebenen Daten werden vom Server nicht akzeptiert."},
        { "ATTRIBUTE_NOT_UPDATED_BY_ERROR", "Das Attribut wird nicht aktualisiert. Bei der Aktualisierung der Attribute ist ein Fehler aufgetreten."},
        { "OPERATION_EXEC_FAILED_WITH_MSG", "Vorgang konnte nicht ausgef\u00fchrt werden. {0}"},
        { "OPERATION_EXEC_FAILED_WITHOUT_MSG", "Vorgang konnte nicht ausgef\u00fchrt werden."},
        { "OPERATION_INVALID_PARAM", "Die f\u00fcr die folgenden Parameter eingegebenen Daten sind ung\u00fcltig."},
        { "COLLECTION_EDITOR_INVALID_DATA", "Die eingegebenen Daten sind ung\u00fcltig."},
        { "CLUSTER_MBEAN_SERVER_EXCEPTION", "Bei der Abfrage des Cluster MBean-Servers ist eine Exception aufgetreten. Dieser Fehler wird h\u00e4ufig durch einen Authentifizierungsfehler oder durch Nicht-\u00dcbereinstimmung eines JMX-Protokolls verursacht. Das Administratorkennwort f\u00fcr jede OC4J-Instanz in der Gruppe muss identisch mit dem Administratorkennwort f\u00fcr die OC4J-Instanz sein, auf der ASControl ausgef\u00fchrt wird. Das JMX-Protokoll wird mit dem Attribut oracle.oc4j.jmx.internal.connection.protocol angegeben, und die Remote-OC4J-Instanz muss so konfiguriert sein, dass sie dieses Protokoll benutzt."},
        { "CLUSTER_MBEAN_SERVER_EXCEPTION_AUTH", "Dieser Fehler wird h\u00e4ufig durch einen Authentifizierungsfehler verursacht. Das Administratorkennwort f\u00fcr jede OC4J-Instanz in der Gruppe muss identisch mit dem Administratorkennwort f\u00fcr die OC4J-Instanz sein, auf der ASControl ausgef\u00fchrt wird." },
        { "NO_JMX_TARGET", "Fehler bei der Anmeldung bei dem verwalteten Ziel. Klicken Sie auf die Schaltfl\u00e4che Zur\u00fcck, um sich bei der Application Server Control-Konsole anzumelden."}

    };
}
