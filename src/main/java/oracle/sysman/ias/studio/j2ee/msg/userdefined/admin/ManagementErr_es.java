/*
 * Provides the Spanish texts for the error keys of the base bundle. ResourceBundle.getBundle picks
 * it for any Spanish locale that has no subclass of its own, for example es_MX. It is also the
 * parent of ManagementErr_es_ES, so a lookup that misses both Spanish tables ends in the English
 * base class.
 */
package oracle.sysman.ias.studio.j2ee.msg.userdefined.admin;

import java.util.ListResourceBundle;

/**
 *
 * Error messages.
 */

public class ManagementErr_es extends ListResourceBundle {

    /**
     * Left public with no parameters because ResourceBundle.getBundle instantiates the class by
     * reflection.
     */
    public ManagementErr_es() {
        super();
    }

    /**
     * ListResourceBundle builds its key map from this array on the first getObject or getString
     * call. If a key appears twice, the later entry is the one kept.
     */
    public Object[][] getContents() { return contents; }
    /**
     * Entries that contain {0} are patterns for MessageFormat, which puts the first argument in
     * place of the slot. A pattern with no slot, such as OPERATION_EXEC_FAILED_WITHOUT_MSG, can be
     * shown as it is. Accented letters use Unicode escapes, so the text does not depend on the
     * encoding of the source file.
     */
    static final Object[][] contents =
    {
        { "ATTRIBUTE_SET_ERROR", "Se ha producido un error al actualizar los atributos." },
        { "OPERATION_ERROR", "Se ha producido un error al ejecutar la operaci\u00f3n." },
        { "NOTIFICATION", "Se ha producido un error al suscribir las notificaciones." },
        { "PREPARE_PAGE_ERROR", "Se ha producido un error al preparar la p\u00e1gina." },
        { "ATTRIBUTE_NOT_BEEN_SET", "Los atributos no se est\u00e1n actualizando correctamente." },
        { "MSG_INVALID_DATA", "Los datos introducidos no son v\u00e1lidos." },
        { "MSG_INVALID_DATA_BY_SERVER", "El servidor no acepta los datos introducidos." },
        { "INVALID_ATTRIBUTE_VALUE", "No se est\u00e1 actualizando el atributo. Los datos introducidos no son v\u00e1lidos"},
        { "ATTRIBUTE_NOT_BEEN_SET_BY_SERVER", "No se est\u00e1 actualizando el atributo. El servidor no acepta los datos introducidos."},
        { "ATTRIBUTE_NOT_UPDATED_BY_ERROR", "El atributo no se est\u00e1 actualizando. Se ha producido un error al actualizar los atributos."},
        { "OPERATION_EXEC_FAILED_WITH_MSG", "Fallo al ejecutar la operaci\u00f3n. {0}"},
        { "OPERATION_EXEC_FAILED_WITHOUT_MSG", "Fallo al ejecutar la operaci\u00f3n."},
        { "OPERATION_INVALID_PARAM", "Los datos introducidos para los siguientes par\u00e1metros no son v\u00e1lidos."},
        { "COLLECTION_EDITOR_INVALID_DATA", "Los datos introducidos no son v\u00e1lidos."},
        { "CLUSTER_MBEAN_SERVER_EXCEPTION", "Se ha producido una excepci\u00f3n al consultar el servidor mbean del cluster. Las causas comunes de este fallo son un error de autenticaci\u00f3n o una discordancia de protocolo JMX. La contrase\u00f1a del administrador para cada instancia de OC4J del grupo debe ser la misma que la contrase\u00f1a del administrador para la instancia de OC4J en la que se ejecuta ascontrol. La propiedad oracle.oc4j.jmx.internal.connection.protocol especifica el protocolo JMX y la instancia de OC4J remota se debe configurar para utilizar este protocolo.  "},
        { "CLUSTER_MBEAN_SERVER_EXCEPTION_AUTH", "Este fallo se debe con frecuencia a un error de autenticaci\u00f3n. La contrase\u00f1a del administrador para cada instancia de OC4J del grupo debe ser la misma que la contrase\u00f1a del administrador para la instancia de OC4J en la que se ejecuta ascontrol." },
        { "NO_JMX_TARGET", "Error al conectar al destino gestionado. Haga clic en el bot\u00f3n Atr\u00e1s para conectar a la Consola de Application Server Control."}

    };
}
