/*
 * Maps five JCA transaction log keys, J2EE JCA-05001 through 05005, to Swedish text, and
 * getContents hands the whole table to the LogMessageBundle base class.
 */
package oracle.j2ee.connector.logging;

import oracle.j2ee.logging.ConnectorMessageIDs;
import oracle.j2ee.util.LogMessageBundle;

public class JCATransactionMessageBundle_sv extends LogMessageBundle implements ConnectorMessageIDs {
  /**
   * Each row pairs a key with its text, and {0} and {1} are positional argument slots.
   */
  private static final Object[][] contents =
  {
    { "J2EE JCA-05001", "\u00c5terskapande av JCA-transaktionen anropades med oc4jUserInfo: {0}" },
    { "J2EE JCA-05002", "\u00c5terskapande av JCA-transaktionen anropades med ett ogiltigt argument {0}. Felet \u00e4r {1}" },
    { "J2EE JCA-05003", "Det gick inte att h\u00e4mta XAResource f\u00f6r {0}" },
    { "J2EE JCA-05004", "2PC-\u00e5terst\u00e4llning misslyckades f\u00f6r {0}" },
    { "J2EE JCA-05005", "ResourceException fr\u00e5n ProtocolErrorNotification {0}" }
  };

  protected Object[][] getContents() {
      return contents;
  }
}
