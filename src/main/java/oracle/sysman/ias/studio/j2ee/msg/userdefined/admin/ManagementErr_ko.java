/*
 * Provides Korean messages for the same management error keys. ResourceBundle.getBundle selects it
 * from the _ko name suffix for a Korean locale, and lookup, caching and parent fallback all come
 * from ListResourceBundle.
 */
package oracle.sysman.ias.studio.j2ee.msg.userdefined.admin;

import java.util.ListResourceBundle;

/**
 * Keys missing here are looked up in the parent bundle chain. A key found in none of those bundles
 * makes getObject or getString throw MissingResourceException.
 */
public class ManagementErr_ko extends ListResourceBundle
{
    /**
     * Hands back the static array without copying, which the base class turns into its lookup
     * table on first use.
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row pairs a String key with its message, and a key spelled differently from the one a
     * caller asks for is simply not found here. When formatted with MessageFormat, the {0} in the
     * execution failure message is replaced with the supplied argument.
     */
    static final Object[][] contents =
            {
                    { "ATTRIBUTE_SET_ERROR", "속성을 갱신하는 중 오류가 발생했습니다." },
                    { "OPERATION_ERROR", "작업을 실행하는 중 오류가 발생했습니다." },
                    { "NOTIFICATION", "통지에 가입하는 중 오류가 발생했습니다." },
                    { "PREPARE_PAGE_ERROR", "페이지를 준비하는 중 오류가 발생했습니다." },
                    { "ATTRIBUTE_NOT_BEEN_SET", "속성이 제대로 갱신되고 있지 않습니다." },
                    { "MSG_INVALID_DATA", "입력한 데이터가 부적합합니다." },
                    { "MSG_INVALID_DATA_BY_SERVER", "입력한 데이터를 서버에서 허용하지 않습니다." },
                    { "INVALID_ATTRIBUTE_VALUE", "속성이 갱신되지 않습니다. 입력한 데이터가 부적합합니다." },
                    { "ATTRIBUTE_NOT_BEEN_SET_BY_SERVER", "속성이 갱신되지 않습니다, 입력한 데이터를 서버에서 허용하지 않습니다." },
                    { "ATTRIBUTE_NOT_UPDATED_BY_ERROR", "속성이 갱신되고 있지 않습니다. 속성을 갱신하는 중 오류가 발생했습니다." },
                    { "OPERATION_EXEC_FAILED_WITH_MSG", "작업 실행을 실패했습니다. {0}" },
                    { "OPERATION_EXEC_FAILED_WITHOUT_MSG", "작업 실행을 실패했습니다." },
                    { "OPERATION_INVALID_PARAM", "다음 매개변수에 대해 입력한 데이터가 부적합합니다." },
                    { "COLLECTION_EDITOR_INVALID_DATA", "입력한 데이터가 부적합합니다." },
                    {
                            "CLUSTER_MBEAN_SERVER_EXCEPTION",
                            "클러스터 mbean 서버를 질의하는 중 예외 사항이 발생했습니다. 일반적으로 인증 오류 또는 JMX 프로토콜 불일치로 인해 이러한 오류가 발생할 수 있습니다. 그룹의 각 OC4J 인스턴스에 대한 관리자 암호는 ascontrol이 실행되는 OC4J 인스턴스의 관리자 암호와 동일해야 합니다. JMX 프로토콜이 oracle.oc4j.jmx.internal.connection.protocol 속성에 의해 지정되었으며 해당 프로토콜을 사용하도록 원격 OC4J 인스턴스를 구성해야 합니다."
                    },
                    {
                            "CLUSTER_MBEAN_SERVER_EXCEPTION_AUTH",
                            "인증 오류로 인해 이러한 실패가 발생하는 경우가 있습니다. 그룹의 각 OC4J 인스턴스에 대한 관리자 암호는 ascontrol이 실행 중인 OC4J 인스턴스의 관리자 암호와 동일해야 합니다."
                    },
                    { "NO_JMX_TARGET", "관리 대상에 접속하는 중 오류가 발생했습니다. Application Server Control 콘솔에 로그인하려면 [뒤로] 단추를 누르십시오." }
            };
}
