/*
 * Supplies the simplified-Chinese text for seventeen management error and notice keys, such as
 * ATTRIBUTE_SET_ERROR and NO_JMX_TARGET, as a java.util.ListResourceBundle.
 * ResourceBundle.getBundle picks this class by its _zh_CN suffix, builds it through the public
 * no-argument constructor, and then reads the key/text pairs that getContents hands back. Keys not
 * listed here are looked up in the parent bundle that getBundle chains behind it.
 */
package oracle.sysman.ias.studio.j2ee.msg.userdefined.admin;

import java.util.ListResourceBundle;

/**
 * Lookups go through the inherited handleGetObject, which copies the pairs into a map on first
 * use. A repeated key keeps the later value, and a null key or value makes that load throw
 * NullPointerException.
 */
public class ManagementErr_zh_CN extends ListResourceBundle
{

  /**
   * Must stay public and argument-free because getBundle creates the bundle by reflection. No
   * state is set here.
   */
  public ManagementErr_zh_CN()
  {
  }

  public Object[][] getContents()
  {
    // Returns the shared static array itself rather than a copy, so callers must treat it as
    // read-only.
    return contents;
  }

  /**
   * Each row is a key followed by its text. OPERATION_EXEC_FAILED_WITH_MSG keeps a {0} slot that
   * getString returns unfilled, so the caller must substitute the detail itself; its WITHOUT_MSG
   * twin has no slot. Keys must match those of the sibling locale bundles for a message to resolve
   * the same way in every locale.
   */
  static final Object contents[][] = {
    {
      "ATTRIBUTE_SET_ERROR", "\u66F4\u65B0\u5C5E\u6027\u65F6\u51FA\u9519\u3002"
    }, {
      "OPERATION_ERROR", "\u6267\u884C\u64CD\u4F5C\u65F6\u51FA\u9519\u3002"
    }, {
      "NOTIFICATION", "\u8BA2\u9605\u901A\u77E5\u65F6\u51FA\u9519\u3002"
    }, {
      "PREPARE_PAGE_ERROR", "\u51C6\u5907\u9875\u65F6\u51FA\u9519\u3002"
    }, {
      "ATTRIBUTE_NOT_BEEN_SET", "\u5C5E\u6027\u6CA1\u6709\u6B63\u786E\u66F4\u65B0\u3002"
    }, {
      "MSG_INVALID_DATA", "\u8F93\u5165\u7684\u6570\u636E\u65E0\u6548\u3002"
    }, {
      "MSG_INVALID_DATA_BY_SERVER", "\u670D\u52A1\u5668\u4E0D\u63A5\u53D7\u8F93\u5165\u7684\u6570\u636E\u3002"
    }, {
      "INVALID_ATTRIBUTE_VALUE", "\u5C5E\u6027\u6CA1\u6709\u66F4\u65B0\u3002\u8F93\u5165\u7684\u6570\u636E\u65E0\u6548\u3002"
    }, {
      "ATTRIBUTE_NOT_BEEN_SET_BY_SERVER", "\u5C5E\u6027\u6CA1\u6709\u66F4\u65B0\u3002\u670D\u52A1\u5668\u4E0D\u63A5\u53D7\u8F93\u5165\u7684\u6570\u636E\u3002"
    }, {
      "ATTRIBUTE_NOT_UPDATED_BY_ERROR", "\u6CA1\u6709\u66F4\u65B0\u5C5E\u6027\u3002\u66F4\u65B0\u5C5E\u6027\u65F6\u51FA\u9519\u3002"
    }, {
      "OPERATION_EXEC_FAILED_WITH_MSG", "\u65E0\u6CD5\u6267\u884C\u64CD\u4F5C\u3002 {0}"
    }, {
      "OPERATION_EXEC_FAILED_WITHOUT_MSG", "\u65E0\u6CD5\u6267\u884C\u64CD\u4F5C\u3002"
    }, {
      "OPERATION_INVALID_PARAM", "\u4E3A\u4EE5\u4E0B\u53C2\u6570\u8F93\u5165\u7684\u6570\u636E\u65E0\u6548\u3002"
    }, {
      "COLLECTION_EDITOR_INVALID_DATA", "\u8F93\u5165\u7684\u6570\u636E\u65E0\u6548\u3002"
    }, {
      "CLUSTER_MBEAN_SERVER_EXCEPTION", "\u5728\u67E5\u8BE2\u96C6\u7FA4 MBean \u670D\u52A1\u5668\u65F6\u51FA\u73B0\u5F02\u5E38\u9519\u8BEF\u3002\u6B64\u95EE\u9898\u901A\u5E38\u662F\u7531\u4E8E\u9A8C\u8BC1\u9519\u8BEF\u6216 JMX \u534F\u8BAE\u4E0D\u5339\u914D\u5BFC\u81F4\u7684\u3002\u7EC4\u4E2D\u5404 OC4J \u5B9E\u4F8B\u7684\u7BA1\u7406\u5458\u53E3\u4EE4\u5FC5\u987B\u4E0E\u8FD0\u884C ascontrol \u7684 OC4J \u5B9E\u4F8B\u7684\u7BA1\u7406\u5458\u53E3\u4EE4\u76F8\u540C\u3002JMX \u534F\u8BAE\u662F\u7531\u5C5E\u6027 oracle.oc4j.jmx.internal.connection.protocol \u6307\u5B9A\u7684, \u4E14\u8FDC\u7A0B OC4J \u5B9E\u4F8B\u5FC5\u987B\u914D\u7F6E\u4E3A\u4F7F\u7528\u8BE5\u534F\u8BAE\u3002"
    }, {
      "CLUSTER_MBEAN_SERVER_EXCEPTION_AUTH", "\u6B64\u95EE\u9898\u5E38\u5E38\u662F\u7531\u9A8C\u8BC1\u9519\u8BEF\u6240\u5BFC\u81F4\u3002\u7EC4\u4E2D\u5404 OC4J \u5B9E\u4F8B\u7684\u7BA1\u7406\u5458\u53E3\u4EE4\u5FC5\u987B\u4E0E\u8FD0\u884C ascontrol \u7684 OC4J \u5B9E\u4F8B\u7684\u7BA1\u7406\u5458\u53E3\u4EE4\u76F8\u540C\u3002"
    }, {
      "NO_JMX_TARGET", "\u8FDE\u63A5\u5230\u53D7\u7BA1\u76EE\u6807\u65F6\u51FA\u9519\u3002\u8BF7\u5355\u51FB\u201C\u8FD4\u56DE\u201D\u6309\u94AE\u767B\u5F55\u5230 Application Server Control Console\u3002"
    }
  };

}
