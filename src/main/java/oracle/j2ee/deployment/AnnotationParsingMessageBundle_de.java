/*
 * Maps the nine annotation-parsing log keys, J2EE DEP-01001 through 01009, to German text. The
 * messages run from starting a module scan, through class-, field- and method-level parsing, to an
 * unsupported attribute being ignored.
 */
package oracle.j2ee.deployment;

import oracle.j2ee.logging.DeploymentMessageIDs;
import oracle.j2ee.util.LogMessageBundle;

/**
 * A message bundle to house all of the annotation-parsing
 * log message strings.
 */
public class AnnotationParsingMessageBundle_de extends LogMessageBundle
  implements DeploymentMessageIDs
{

  /**
   * Keys run in numeric order with no gaps, and the {n} slots take module, class, field, method or
   * attribute names in argument order.
   */
  private static final Object[][] CONTENTS =
  {
    { "J2EE DEP-01001",
      "Parsing von Modul {0} auf Annotationen wird begonnen." },
    { "J2EE DEP-01002",
      "Klasse {0} wird auf Annotationen \u00fcberpr\u00fcft." },
    { "J2EE DEP-01003",
      "Klasse mit Annotation gefunden: {0}." },
    { "J2EE DEP-01004",
      "Annotationen in Klasse werden geparst: {0} mit  {1} Annotationen versehen." },
    { "J2EE DEP-01005",
      "Annotationen in Klasse werden geparst: {0}." },
    { "J2EE DEP-01006",
      "Annotation auf Klassenebene wird geparst: {0}." },
    { "J2EE DEP-01007",
      "Annotation {0} auf Feld {1} wird geparst." },
    { "J2EE DEP-01008",
      "Annotation {0} auf Methode {1} wird geparst." },
    { "J2EE DEP-01009",
      "Attribut {0} von Annotation {1}, deklariert auf Klasse {2}, wird nicht unterst\u00fctzt und wird ignoriert." }
  };


  protected Object[][] getContents()
  {
    return CONTENTS;
  }

}
