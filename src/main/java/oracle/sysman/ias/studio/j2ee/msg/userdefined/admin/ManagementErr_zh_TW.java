/*
 * Supplies the traditional-Chinese text for the same seventeen keys, in the same order as the
 * _zh_CN bundle, through java.util.ListResourceBundle. ResourceBundle.getBundle chooses it for the
 * zh_TW locale, instantiates it reflectively, and answers getString calls from the pairs that
 * getContents returns. A key absent here falls back to the parent bundle in the chain getBundle
 * builds.
 */
package oracle.sysman.ias.studio.j2ee.msg.userdefined.admin;

import java.util.ListResourceBundle;

/**
 * Adds no lookup logic of its own. The inherited handleGetObject and getKeys work from a map
 * filled once from getContents, where a later duplicate key overwrites an earlier one.
 */
public class ManagementErr_zh_TW extends ListResourceBundle
{

  /**
   * The public no-argument form is what getBundle needs to create the bundle by reflection.
   */
  public ManagementErr_zh_TW()
  {
  }

  public Object[][] getContents()
  {
    // Gives out the static array without copying it, so any write by a caller would alter the
    // shared data.
    return contents;
  }

  /**
   * Pairs are key then text. The {0} in OPERATION_EXEC_FAILED_WITH_MSG stays literal after
   * getString, so the caller must fill it. The CLUSTER_MBEAN_SERVER_EXCEPTION text names the
   * property oracle.oc4j.jmx.internal.connection.protocol verbatim, so renaming that property
   * means editing this entry and the one in the _zh_CN bundle.
   */
  static final Object contents[][] = {
    {
      "ATTRIBUTE_SET_ERROR", "\u66F4\u65B0\u5C6C\u6027\u6642\u767C\u751F\u932F\u8AA4."
    }, {
      "OPERATION_ERROR", "\u57F7\u884C\u4F5C\u696D\u6642\u767C\u751F\u932F\u8AA4."
    }, {
      "NOTIFICATION", "\u8A02\u95B1\u901A\u77E5\u6642\u767C\u751F\u932F\u8AA4."
    }, {
      "PREPARE_PAGE_ERROR", "\u6E96\u5099\u9801\u9762\u6642\u767C\u751F\u932F\u8AA4."
    }, {
      "ATTRIBUTE_NOT_BEEN_SET", "\u672A\u6B63\u78BA\u66F4\u65B0\u5C6C\u6027."
    }, {
      "MSG_INVALID_DATA", "\u8F38\u5165\u7684\u8CC7\u6599\u7121\u6548."
    }, {
      "MSG_INVALID_DATA_BY_SERVER", "\u4F3A\u670D\u5668\u4E0D\u63A5\u6536\u8F38\u5165\u7684\u8CC7\u6599."
    }, {
      "INVALID_ATTRIBUTE_VALUE", "\u672A\u66F4\u65B0\u5C6C\u6027. \u8F38\u5165\u7684\u8CC7\u6599\u7121\u6548"
    }, {
      "ATTRIBUTE_NOT_BEEN_SET_BY_SERVER", "\u672A\u66F4\u65B0\u5C6C\u6027. \u4F3A\u670D\u5668\u4E0D\u63A5\u53D7\u8F38\u5165\u7684\u8CC7\u6599."
    }, {
      "ATTRIBUTE_NOT_UPDATED_BY_ERROR", "\u672A\u66F4\u65B0\u5C6C\u6027. \u66F4\u65B0\u5C6C\u6027\u6642\u767C\u751F\u932F\u8AA4."
    }, {
      "OPERATION_EXEC_FAILED_WITH_MSG", "\u7121\u6CD5\u57F7\u884C\u4F5C\u696D. {0}"
    }, {
      "OPERATION_EXEC_FAILED_WITHOUT_MSG", "\u7121\u6CD5\u57F7\u884C\u4F5C\u696D."
    }, {
      "OPERATION_INVALID_PARAM", "\u70BA\u4E0B\u5217\u53C3\u6578\u8F38\u5165\u7684\u8CC7\u6599\u7121\u6548."
    }, {
      "COLLECTION_EDITOR_INVALID_DATA", "\u8F38\u5165\u7684\u8CC7\u6599\u7121\u6548."
    }, {
      "CLUSTER_MBEAN_SERVER_EXCEPTION", "\u67E5\u8A62\u53E2\u96C6 mbean \u4F3A\u670D\u5668\u6642\u767C\u751F\u7570\u5E38\u72C0\u6CC1. \u6B64\u5931\u6557\u7684\u4E00\u822C\u539F\u56E0\u662F\u8A8D\u8B49\u932F\u8AA4\u6216 JMX \u5354\u5B9A\u4E0D\u7B26. \u7FA4\u7D44\u4E2D\u6BCF\u500B OC4J \u57F7\u884C\u8655\u7406\u7684\u7BA1\u7406\u54E1\u5BC6\u78BC, \u5FC5\u9808\u8207\u57F7\u884C ascontrol \u7684 OC4J \u57F7\u884C\u8655\u7406\u4E4B\u7BA1\u7406\u54E1\u5BC6\u78BC\u76F8\u540C. JMX \u5354\u5B9A\u662F\u7531 oracle.oc4j.jmx.internal.connection.protocol \u7279\u6027\u6307\u5B9A, \u800C\u9060\u7AEF OC4J \u57F7\u884C\u8655\u7406\u5FC5\u9808\u8A2D\u5B9A\u4F7F\u7528\u8A72\u5354\u5B9A."
    }, {
      "CLUSTER_MBEAN_SERVER_EXCEPTION_AUTH", "\u9019\u901A\u5E38\u662F\u8A8D\u8B49\u932F\u8AA4\u9020\u6210\u7684.\u300C\u7FA4\u7D44\u300D\u4E2D\u6BCF\u500B OC4J \u57F7\u884C\u8655\u7406\u7684\u7BA1\u7406\u54E1\u5BC6\u78BC\u90FD\u5FC5\u9808\u8207\u57F7\u884C ascontrol \u4E4B OC4J \u57F7\u884C\u8655\u7406\u7684\u7BA1\u7406\u54E1\u5BC6\u78BC\u76F8\u540C."
    }, {
      "NO_JMX_TARGET", "\u9023\u7DDA\u81F3\u7BA1\u7406\u7684\u76EE\u6A19\u6642\u767C\u751F\u932F\u8AA4. \u8ACB\u6309\u4E00\u4E0B\u300C\u4E0A\u4E00\u6B65\u300D\u6309\u9215, \u767B\u5165\u300C\u61C9\u7528\u7A0B\u5F0F\u4F3A\u670D\u5668\u63A7\u5236\u4E3B\u63A7\u53F0\u300D."
    }
  };

}
