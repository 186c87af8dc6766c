/*
 * Supplies German text for the JCA message-inflow log key J2EE JCA-03001, which warns that a
 * resource adapter is forcing the release of an endpoint whose delivery cycle has not finished.
 */
package oracle.j2ee.connector.logging;

import oracle.j2ee.logging.ConnectorMessageIDs;
import oracle.j2ee.util.LogMessageBundle;

/**
   German message bundle for the JCA Message Inflow module.
 */
public class JCAMessageInflowMessageBundle_de extends LogMessageBundle implements ConnectorMessageIDs {

  /**
   * Each row is a key followed by its text.
   */
  private static final Object[][] contents =
  { 
    { "J2EE JCA-03001",
"Der Ressourcen-Adapter gibt einen Endpunkt frei, f\u00fcr den der Zustellzyklus noch nicht abgeschlossen wurde. " + 
"Freigabe des Endpunkts wird erzwungen." }
  };

  protected Object[][] getContents() {
      return contents;
  }
}
