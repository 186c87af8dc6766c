/*
 * Maps the ten JNDI log keys, J2EE JNDI-00001 through 00010, to Swedish text. Most are warnings
 * that a reference could not be resolved or was defined twice while context creation carries on.
 * getContents hands the static table to the LogMessageBundle base class.
 */
package oracle.j2ee.jndi;

import oracle.j2ee.logging.JndiMessageIDs;
import oracle.j2ee.util.LogMessageBundle;

/**
  Swedish message bundle for JNDI messages.
 */
public class JndiMessageBundle_sv extends LogMessageBundle implements JndiMessageIDs
{

/**
 * Entries 00006, 00009 and 00010 wrap a name argument in escaped double quotes so the logged name
 * stays visibly delimited. Entries 00005, 00007 and 00008 take no arguments.
 */
private static final Object[][] CONTENTS =
{
  { "J2EE JNDI-00001", "Det gick inte att hitta referensen till resursmilj\u00f6n {0}. L\u00e5ter J2EEContext skapas f\u00f6r att forts\u00e4tta i alla fall." },
  { "J2EE JNDI-00002", "Det gick inte att hitta resursreferensen {0}. L\u00e5ter J2EEContext skapas f\u00f6r att forts\u00e4tta i alla fall." },
  { "J2EE JNDI-00003", "Ingen plats finns angiven f\u00f6r resursreferensen {0}" },
  { "J2EE JNDI-00004", "Det gick inte att hitta {0} p\u00e5 {1}" },
  { "J2EE JNDI-00005", "Ett undantag p\u00e5tr\u00e4ffades" },
  { "J2EE JNDI-00006", "Referensplatsen \u00e4r en trolig cirkul\u00e4r referens. Referensnamnet \u00e4r {0} och platsen \"{1}\". OC4J ignorerar denna referens och l\u00e5ter skapandet av kontext forts\u00e4tta." },
  { "J2EE JNDI-00007", "EmptyStackException har p\u00e5tr\u00e4ffats. N\u00e4r 'AssociateUserToThread' \u00e4r aktiverat h\u00e4nder detta vanligen n\u00e4r en kontext skapas i en tr\u00e5d och \u00f6verf\u00f6rs till en ny tr\u00e5d som inte har en huvuddefinition associerad med dess aktuella tr\u00e5dstatus. Returnerar huvuddefinitionen som \u00e4r associerad med kontextinstansen." },
  { "J2EE JNDI-00008", "EmptyStackException p\u00e5tr\u00e4ffades vid f\u00f6rs\u00f6k att ta bort anv\u00e4ndaren fr\u00e5n tr\u00e5dstacken." },
  { "J2EE JNDI-00009", "Det gick inte att l\u00f6sa EJB-referensen \"{0}\". L\u00e5ter skapandet av J2EEContext forts\u00e4tta i alla fall" },
  { "J2EE JNDI-00010", "Flera referenser har definierats med samma referensnamn, \"{0}\". Containern binder bara referensen som definierats sist i distributionsbeskrivningen." }
};

/**
 * Returns the static array itself, not a copy, so every caller sees the same table.
 */
protected Object[][] getContents()
{
  return CONTENTS;
}

}
