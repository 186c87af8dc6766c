/*
 * Loads message bundles through ResourceBundle.getBundle for chosen locales and checks that the
 * class found is the expected locale-specific one. It then formats one key with MessageFormat and
 * compares the result with the expected translation. Checking the class catches a lookup that
 * quietly falls back to a parent bundle while still returning some text. Later groups cover texts
 * with apostrophes, where MessageFormat's quoting decides whether a following argument is
 * substituted. The last group sweeps one key over a list of locales.
 */
package oracle.j2ee.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * Each message bundle is found by ResourceBundle.getBundle for its locale and formats its keys with
 * their arguments.
 */
public class MessageBundlesTest {

  /**
   * Fails the test before formatting if getBundle resolved to some other class. For example, it
   * fails if the base HttpMessageBundle came back instead of HttpMessageBundle_no because the
   * Norwegian class could not be loaded.
   */
  private static String format(String baseName, Locale locale, String bundleClass, String key, Object[] args) {
    ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale);
    assertEquals(bundleClass, bundle.getClass().getName());
    // MessageFormat treats a single apostrophe as the start of quoted text, so a placeholder after
    // an unpaired apostrophe would be printed literally instead of replaced.
    return MessageFormat.format(bundle.getString(key), args);
  }

  @Test
  public void everyBundleIsFoundForItsLocaleAndFormatsItsKeys() {
    String http = "com.dorbevel.server.http.HttpMessageBundle";
    // The three arguments fill the application name, the site and the trailing cause, in that
    // order.
    assertEquals("Intern feil forårsaket ved forsøk på å opprette Web-applikasjonen shop som er definert i Web-området site. boom",
        format(http, new Locale("no"), http + "_no", "J2EE HTTP-00004", new Object[] { "shop", "site", "boom" }));
    assertEquals("Internt fel som inträffade vid försök att skapa en instans av webbapplikationen shop, som definierats på webbplatsen site. boom",
        format(http, new Locale("sv"), http + "_sv", "J2EE HTTP-00004", new Object[] { "shop", "site", "boom" }));

    String inflow = "oracle.j2ee.connector.logging.JCAMessageInflowMessageBundle";
    assertEquals("Der Ressourcen-Adapter gibt einen Endpunkt frei, f\u00fcr den der Zustellzyklus noch nicht abgeschlossen wurde. Freigabe des Endpunkts wird erzwungen.",
        format(inflow, Locale.GERMAN, inflow + "_de", "J2EE JCA-03001", new Object[0]));
    // For the traditional Chinese bundle only the escaped ending is compared, not the whole text.
    assertTrue(format(inflow, Locale.TRADITIONAL_CHINESE, inflow + "_zh_TW", "J2EE JCA-03001", new Object[0])
        .endsWith(". \u5F37\u5236\u91CB\u51FA\u7D42\u6B62\u9EDE."));
    assertEquals("\u00c5terskapande av JCA-transaktionen anropades med ett ogiltigt argument a. Felet \u00e4r b",
        format("oracle.j2ee.connector.logging.JCATransactionMessageBundle", new Locale("sv"),
            "oracle.j2ee.connector.logging.JCATransactionMessageBundle_sv", "J2EE JCA-05002", new Object[] { "a", "b" }));
    assertEquals("Attribut name von Annotation @Stateless, deklariert auf Klasse ShopBean, wird nicht unterst\u00fctzt und wird ignoriert.",
        format("oracle.j2ee.deployment.AnnotationParsingMessageBundle", Locale.GERMAN,
            "oracle.j2ee.deployment.AnnotationParsingMessageBundle_de", "J2EE DEP-01009", new Object[] { "name", "@Stateless", "ShopBean" }));
    assertEquals("Det gick inte att hitta jdbc/ds p\u00e5 java:comp/env",
        format("oracle.j2ee.jndi.JndiMessageBundle", new Locale("sv"), "oracle.j2ee.jndi.JndiMessageBundle_sv",
            "J2EE JNDI-00004", new Object[] { "jdbc/ds", "java:comp/env" }));

    // An apostrophe in these texts must not swallow the argument that follows it.
    String ejb = "com.dorbevel.server.ejb.logging.i18n.EJBDeploymentMessageBundle";
    // Each expected string keeps a single apostrophe and still shows the substituted argument.
    // That only holds if the bundle text doubles the apostrophe.
    assertEquals("The PM class doesn't implement PersistenceManager interface: my.PM.",
        format(ejb, Locale.ROOT, ejb, "J2EE EJB-03012", new Object[] { "my.PM" }));
    assertEquals("[shop] Binding EntityManagerFactory named emf into application's JNDI namespace at jpa/emf.",
        format(ejb, Locale.ROOT, ejb, "J2EE EJB-03040", new Object[] { "shop", "emf", "jpa/emf" }));
    // Only the opening sentence of this message is compared.
    assertTrue(format(ejb, Locale.ROOT, ejb, "J2EE EJB-03047", new Object[] { "ShopBean", "Bean" })
        .startsWith("[ShopBean] - The bean's transaction management type has been improperly overridden in xml with Bean."));

    String err = "oracle.sysman.ias.studio.j2ee.msg.userdefined.admin.ManagementErr";
    // The same key is read from the base bundle under Locale.ROOT and from the French bundle.
    assertEquals("Failed to execute operation. timeout",
        format(err, Locale.ROOT, err, "OPERATION_EXEC_FAILED_WITH_MSG", new Object[] { "timeout" }));
    assertEquals("Echec de l'ex\u00e9cution de l'op\u00e9ration. timeout",
        format(err, Locale.FRENCH, err + "_fr", "OPERATION_EXEC_FAILED_WITH_MSG", new Object[] { "timeout" }));
    // Each entry is a language or language_country; the expected class appends it to the base
    // name, e.g. pt_BR gives ManagementErr_pt_BR and new Locale("pt", "BR").
    String[] locales = { "de", "es", "es_ES", "fr_CA", "it", "ja", "ko", "pt_BR", "zh_CN", "zh_TW" };
    for (int i = 0; i < locales.length; i++) {
      String[] parts = locales[i].split("_");
      Locale locale = parts.length == 1 ? new Locale(parts[0]) : new Locale(parts[0], parts[1]);
      String text = format(err, locale, err + "_" + locales[i], "OPERATION_EXEC_FAILED_WITH_MSG", new Object[] { "timeout" });
      // Only the end is checked: the argument must come last, after a space or right after the
      // escaped character for locales whose sentence ends without a space.
      assertTrue(locales[i] + ": " + text, text.endsWith(" timeout") || text.endsWith("\u3002timeout"));
    }

    assertEquals("O usu\u00e1rio jo foi criado.",
        format("oracle.sysman.ias.studio.setup.msg.SetupMsg", new Locale("pt", "BR"),
            "oracle.sysman.ias.studio.setup.msg.SetupMsg_pt_BR", "SEC_ADDUSER_ADDEDUSER", new Object[] { "jo" }));
  }
}
