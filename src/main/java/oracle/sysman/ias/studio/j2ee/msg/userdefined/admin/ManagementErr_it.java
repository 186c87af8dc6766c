/*
 * Holds the Italian error texts for the keys of the base bundle. ResourceBundle.getBundle uses it
 * for Italian locales such as it_IT or it_CH. Its parent is the English base bundle, which answers
 * any key this table lacks.
 */
package oracle.sysman.ias.studio.j2ee.msg.userdefined.admin;

import java.util.ListResourceBundle;

/**
 *
 * Error messages.
 */

public class ManagementErr_it extends ListResourceBundle {

    /**
     * Public and without arguments so that ResourceBundle.getBundle can construct the bundle by
     * reflection.
     */
    public ManagementErr_it() {
        super();
    }

    /**
     * ListResourceBundle reads this array into its lookup map on the first lookup. If a key
     * appears twice, the later entry replaces the earlier one.
     */
    public Object[][] getContents() { return contents; }
    /**
     * Apostrophes follow two conventions here. The OPERATION_EXEC_FAILED entries and
     * CLUSTER_MBEAN_SERVER_EXCEPTION_AUTH double them, and MessageFormat reduces each pair to one.
     * The other entries use a single apostrophe, which shows as written when read with getString
     * but would open a quoted span under MessageFormat. For example, formatting
     * OPERATION_EXEC_FAILED_WITH_MSG with "x" yields "Esecuzione dell'operazione non riuscita. x".
     */
    static final Object[][] contents =
    {
        { "ATTRIBUTE_SET_ERROR", "Si \u00e8 verificato un errore durante l'aggiornamento degli attributi." },
        { "OPERATION_ERROR", "Si \u00e8 verificato un errore durante l'esecuzione dell'operazione." },
        { "NOTIFICATION", "Si \u00e8 verificato un errore durante la sottoscrizione alle notifiche." },
        { "PREPARE_PAGE_ERROR", "Si \u00e8 verificato un errore durante la preparazione della pagina." },
        { "ATTRIBUTE_NOT_BEEN_SET", "Attributi non aggiornati in modo corretto." },
        { "MSG_INVALID_DATA", "I dati immessi non sono validi." },
        { "MSG_INVALID_DATA_BY_SERVER", "I dati immessi non sono accettati dal server." },
        { "INVALID_ATTRIBUTE_VALUE", "Attributo non aggiornato. I dati immessi non sono validi."},
        { "ATTRIBUTE_NOT_BEEN_SET_BY_SERVER", "Attributo non aggiornato. I dati immessi non sono accettati dal server."},
        { "ATTRIBUTE_NOT_UPDATED_BY_ERROR", "Attributo non aggiornato. Si \u00e8 verificato un errore durante l'aggiornamento degli attributi."},
        { "OPERATION_EXEC_FAILED_WITH_MSG", "Esecuzione dell''operazione non riuscita. {0}"},
        { "OPERATION_EXEC_FAILED_WITHOUT_MSG", "Esecuzione dell''operazione non riuscita."},
        { "OPERATION_INVALID_PARAM", "I dati immessi per i parametri riportati di seguito non sono validi."},
        { "COLLECTION_EDITOR_INVALID_DATA", "I dati immessi non sono validi."},
        { "CLUSTER_MBEAN_SERVER_EXCEPTION", "Si \u00e8 verificata un'eccezione durante l'esecuzione della query sull'MBean Server del cluster. Questo problema spesso \u00e8 dovuto a un errore di autenticazione o alla mancata corrispondenza di un protocollo JMX. La password dell'amministratore per ciascuna istanza OC4J nel gruppo deve essere identica alla password dell'amministratore per l'istanza OC4J su cui ascontrol \u00e8 in esecuzione. Il protocollo JMX \u00e8 specificato dalla propriet\u00e0 oracle.oc4j.jmx.internal.connection.protocol e l'istanza OC4J remota deve essere configurata in modo da utilizzare tale protocollo.  "},
        { "CLUSTER_MBEAN_SERVER_EXCEPTION_AUTH", "Questo problema spesso \u00e8 dovuto a un errore di autenticazione. La password dell''amministratore per ciascuna istanza OC4J nel gruppo deve essere identica alla password dell''amministratore per l''istanza OC4J su cui \u00e8 in esecuzione ascontrol." },
        { "NO_JMX_TARGET", "Errore durante la connessione all'oggetto gestito. Fare clic sul pulsante Indietro per eseguire il login a Application Server Control Console."}
    };
}
