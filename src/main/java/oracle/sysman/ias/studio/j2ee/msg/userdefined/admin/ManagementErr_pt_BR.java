/*
 * Holds Brazilian Portuguese text for the management error keys. ResourceBundle.getBundle picks it
 * for a pt_BR locale from the class name suffix. For missing keys it falls back to less specific
 * candidates, such as a pt bundle and then the base bundle, if they exist.
 */
package oracle.sysman.ias.studio.j2ee.msg.userdefined.admin;

import java.util.ListResourceBundle;

/**
 * Only getContents is overridden, so handleGetObject, getKeys and the parent chain behave exactly
 * as ListResourceBundle defines them.
 */
public class ManagementErr_pt_BR extends ListResourceBundle
{
    /**
     * Returns the static field itself, not a copy. ListResourceBundle reads the rows when it first
     * needs a lookup and keeps its own table afterward.
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Rows are a key followed by its message, and a null key or null message in any row makes
     * ListResourceBundle throw NullPointerException when it loads them. Formatted through
     * MessageFormat with one argument, such as a server reason, the failure message with {0}
     * becomes the fixed text followed by that reason. Its sibling without the slot covers the case
     * with no argument.
     */
    static final Object[][] contents =
            {
                    { "ATTRIBUTE_SET_ERROR", "Ocorreu um erro durante a atualização de atributos." },
                    { "OPERATION_ERROR", "Ocorreu um erro durante a execução da operação." },
                    { "NOTIFICATION", "Ocorreu um erro durante a assinatura de notificações." },
                    { "PREPARE_PAGE_ERROR", "Ocorreu um erro durante a preparação da página." },
                    { "ATTRIBUTE_NOT_BEEN_SET", "Os atributos não estão sendo atualizados corretamente." },
                    { "MSG_INVALID_DATA", "Os dados informados são inválidos." },
                    { "MSG_INVALID_DATA_BY_SERVER", "Os dados informados não são aceitos pelo servidor." },
                    { "INVALID_ATTRIBUTE_VALUE", "O atributo não está sendo atualizado. Os dados informados são inválidos." },
                    { "ATTRIBUTE_NOT_BEEN_SET_BY_SERVER", "O atributo não está sendo atualizado. Os dados informados não são aceitos pelo servidor." },
                    { "ATTRIBUTE_NOT_UPDATED_BY_ERROR", "O atributo não está sendo atualizado. Erro ao atualizar atributos." },
                    { "OPERATION_EXEC_FAILED_WITH_MSG", "Falha ao executar operação. {0}" },
                    { "OPERATION_EXEC_FAILED_WITHOUT_MSG", "Falha ao executar operação." },
                    { "OPERATION_INVALID_PARAM", "Os dados informados para os parâmetros a seguir são inválidos." },
                    { "COLLECTION_EDITOR_INVALID_DATA", "Os dados informados são inválidos." },
                    {
                            "CLUSTER_MBEAN_SERVER_EXCEPTION",
                            "Exceção ao consultar servidor de mbean de cluster. Causas comuns para essa falha: erro de autenticação ou incompatibilidade de um protocolo JMX. A senha do administrador de cada instância do OC4J do Grupo deve ser igual à senha do administrador da instância do OC4J em que o ascontrol está sendo executado. O protocolo JMX é especificado pela propriedade oracle.oc4j.jmx.internal.connection.protocol, sendo que a instância do OC4J remota deve ser configurada para usar esse protocolo."
                    },
                    {
                            "CLUSTER_MBEAN_SERVER_EXCEPTION_AUTH",
                            "Essa falha geralmente é causada por erro de autenticação. A senha do administrador de cada instância do OC4J do Grupo deve ser igual à senha do administrador da instância do OC4J em que o ascontrol está sendo executado."
                    },
                    { "NO_JMX_TARGET", "Erro ao estabelecer conexão com o alvo gerenciado. Clique no botão Voltar para efetuar login na Console do Controle do Servidor de Aplicações." }
            };
}
