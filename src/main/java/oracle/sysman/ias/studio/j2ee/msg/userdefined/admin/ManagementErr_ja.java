/*
 * Supplies Japanese text for a fixed set of management error keys. ResourceBundle.getBundle finds
 * it through the _ja suffix of the class name when the requested locale is Japanese. The lookup
 * machinery is inherited, so the class only hands over its key and message pairs.
 */
package oracle.sysman.ias.studio.j2ee.msg.userdefined.admin;

import java.util.ListResourceBundle;

public class ManagementErr_ja extends ListResourceBundle
{
    /**
     * Returns the shared static array itself rather than a copy. ListResourceBundle reads it to
     * build its key table, so each row must stay a two-element pair whose first element is a
     * String key.
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * The OPERATION_EXEC_FAILED_WITH_MSG value keeps a {0} slot for a MessageFormat argument, and
     * no other value here has one.
     */
    static final Object[][] contents =
            {
                    { "ATTRIBUTE_SET_ERROR", "属性の更新時にエラーが発生しました。" },
                    { "OPERATION_ERROR", "操作の実行時にエラーが発生しました。" },
                    { "NOTIFICATION", "通知のサブスクライブ時にエラーが発生しました。" },
                    { "PREPARE_PAGE_ERROR", "ページの準備中にエラーが発生しました。" },
                    { "ATTRIBUTE_NOT_BEEN_SET", "属性は正しく更新されていません。" },
                    { "MSG_INVALID_DATA", "入力されたデータは無効です。" },
                    { "MSG_INVALID_DATA_BY_SERVER", "入力されたデータはサーバーで受け入れられません。" },
                    { "INVALID_ATTRIBUTE_VALUE", "属性は更新されません。入力されたデータは無効です" },
                    { "ATTRIBUTE_NOT_BEEN_SET_BY_SERVER", "属性は更新されません。入力されたデータはサーバーで受け入れられません。" },
                    { "ATTRIBUTE_NOT_UPDATED_BY_ERROR", "属性は更新されていません。属性の更新時にエラーが発生しました。" },
                    { "OPERATION_EXEC_FAILED_WITH_MSG", "操作を実行できませんでした。{0}" },
                    { "OPERATION_EXEC_FAILED_WITHOUT_MSG", "操作を実行できませんでした。" },
                    { "OPERATION_INVALID_PARAM", "次のパラメータに入力されたデータは無効です。" },
                    { "COLLECTION_EDITOR_INVALID_DATA", "入力されたデータは無効です。" },
                    {
                            "CLUSTER_MBEAN_SERVER_EXCEPTION",
                            "クラスタMBeanサーバーへの問合せ中に、例外が発生しました。認証エラーまたはJMXプロトコルの不一致がこの失敗の一般的な原因です。グループに属する各OC4Jインスタンスの管理者パスワードは、ascontrolが実行されているOC4Jインスタンスの管理者パスワードと同じである必要があります。JMXプロトコルはプロパティoracle.oc4j.jmx.internal.connection.protocolによって指定されており、リモートOC4Jインスタンスはそのプロトコルを使用するように構成する必要があります。"
                    },
                    {
                            "CLUSTER_MBEAN_SERVER_EXCEPTION_AUTH",
                            "多くの場合、これは認証エラーが原因です。グループに属する各OC4Jインスタンスの管理者パスワードは、ascontrolが実行されているOC4Jインスタンスの管理者パスワードと同じである必要があります。"
                    },
                    { "NO_JMX_TARGET", "管理対象ターゲットへの接続エラー。「戻る」ボタンをクリックしてApplication Server Controlコンソールにログインします。" }
            };
}
