/*
 * Supplies Traditional Chinese text for log key J2EE JCA-03001, the same key the German bundle
 * defines, written in Unicode escapes.
 */
package oracle.j2ee.connector.logging;

import oracle.j2ee.logging.ConnectorMessageIDs;
import oracle.j2ee.util.LogMessageBundle;

/**
   Traditional Chinese message bundle for the JCA Message Inflow module.
 */
public class JCAMessageInflowMessageBundle_zh_TW extends LogMessageBundle implements ConnectorMessageIDs {

  private static final Object[][] contents =
  {
    { "J2EE JCA-03001",
"\u8CC7\u6E90\u8F49\u63A5\u5668\u6B63\u5728\u91CB\u51FA\u5C1A\u672A\u5B8C\u6210\u50B3\u905E\u9031\u671F\u7684\u7D42\u6B62\u9EDE." + 
" \u5F37\u5236\u91CB\u51FA\u7D42\u6B62\u9EDE." }
  };

  /**
   * Returns the static array itself, not a copy.
   */
  protected Object[][] getContents() {
      return contents;
  }
}
