/*
 * Supplies the text of the EJB deployment log messages as one static table of message IDs and
 * patterns, exposed to the LogMessageBundle superclass through the overridden getContents method.
 * The rows run in ascending order from 03001 to 03047, each number used once with no gaps, so the
 * next unused ID would be 03048. Most rows identify their subject only through the leading
 * argument, and the later rows from 03042 to 03047 also report XML subtags, session bean types and
 * overridden transaction types.
 */
package com.dorbevel.server.ejb.logging.i18n;

import oracle.j2ee.logging.EJBMessageIDs;
import oracle.j2ee.util.LogMessageBundle;

/**
 * Log message bundle for EJB deployment. Each row pairs a message ID from EJBMessageIDs with its
 * text. {n} marks the n-th argument passed by the logging call, counting from {0}.
 */
public class EJBDeploymentMessageBundle extends LogMessageBundle
  implements EJBMessageIDs
{
  /**
   * An ID should appear only once. The number and order of placeholders must match every call that
   * logs that ID. Most texts start with a bracketed {0}. 03008, 03009, 03022 and 03023 start with
   * [{0}:{1}], and 03008 and 03009 take four arguments. 03006, 03010 to 03012, 03030, 03039 and
   * 03043 have no bracket prefix and take fewer arguments.
   */
  private static final Object[][] CONTENTS =
  {
    { "J2EE EJB-03001",                "[{0}] EJB module contains no beans."},
    { "J2EE EJB-03002",                "[{0}] Defining multiple persistence-manager entries is unsupported. " +
                                       "Persistence manager has already been set to {1}."},
    { "J2EE EJB-03003",                "[{0}] Exception occurred notifying persistence manager " +
                                       "(operation {1}): {2}."},
    { "J2EE EJB-03004",                "[{0}] Exception occurred getting the default datasource name: {1}."},
    { "J2EE EJB-03005",                "[{0}] Use of pm-name is unsupported.  Specify pm usage using <persistence-manager> 'name' instead."},
    { "J2EE EJB-03006",                "Value of 'native_cmp' is deprecated and will be removed in a future release. Please use 'orion' instead."},
    { "J2EE EJB-03007",                "[{0}] {1} tag is only valid for Stateful session beans."},

    { "J2EE EJB-03008",                "[{0}:{1}] Deploying module {2}: {3}."},
    { "J2EE EJB-03009",                "[{0}:{1}] Error loading module {2}: {3}."},

    { "J2EE EJB-03010",               "Unable to load persistence manager class {0}."},
    { "J2EE EJB-03011",               "Illegal access instantiating persistence manager class: {0}."},
    { "J2EE EJB-03012",               "The PM class doesn''t implement PersistenceManager interface: {0}."},

    // deployment messages
    { "J2EE EJB-03013",               "[{0}] Creating message driven home."},
    { "J2EE EJB-03014",               "[{0}] Binding remote home into JNDI location {1}."},
    { "J2EE EJB-03015",               "[{0}] Binding remote bean factory into JNDI location {1}."},
    { "J2EE EJB-03016",               "[{0}] Binding local home into JNDI location: {1}."},
    { "J2EE EJB-03017",               "[{0}] Binding local bean factory into JNDI location {1}."},
    { "J2EE EJB-03018",               "[{0}] Unbinding {1}."},
    { "J2EE EJB-03019",               "[{0}] Notifying persistence manager (operation {1})."},

    { "J2EE EJB-03020",               "[{0}] Unable to load class file: {1}."},
    {"J2EE EJB-03021",                "[{0}] The <method-params> tag is currently " +
                                      "ignored " +
                                      "for the {1} tag because the signature is " +
                                      "well-known."},
    {"J2EE EJB-03022",                "[{0}:{1}] ejbTimeout only supports transaction types " +
                                      "NOTSUPPORTED and REQUIRESNEW. Defaulting " +
                                      "to NOTSUPPORTED."},

    { "J2EE EJB-03023",               "[{0}:{1}] Ignoring transaction attribute for session home create method."},
    { "J2EE EJB-03024",               "[{0}] Use of old_pessimistic locking-mode is unsupported. The default locking mode will be used instead."},
    { "J2EE EJB-03025",               "[{0}] The jar contains no CMP entity beans. The specified <persistence-manager> node will be ignored."},
    { "J2EE EJB-03026",               "[{0}:] The ejbdeploy.batch system property has been de-supported. You can " +
                                      "specify batch compile mode on a per applcation basis using the batch-compile attribute in orion-application.xml."},
    { "J2EE EJB-03027",               "[{0}] An error occured deploying EJB module: {1}"},
    { "J2EE EJB-03028",               "[{0}] Persistence manager override {1} selected. Test mode enabled. Do not use in production."},
    { "J2EE EJB-03029",               "[{0}] Persistence manager override selected. Ignoring {1} configuration."},
    { "J2EE EJB-03030",               "Orion test mode: Ignoring unsupported or invalid EJQ-QL string: {0}."},
    { "J2EE EJB-03031",               "[{0}] Orion test mode: disabling finder {1}."},
    { "J2EE EJB-03032",               "[{0}] Orion test mode: disabling select method {1}."},
    { "J2EE EJB-03033",                   "[{0}] The USE_JAAS flag has been deprecated. Please use " +
                                          "the <jazn> tag in orion-application.xml to configure JAAS support."},
    { "J2EE EJB-03034",                "[{0}] Initializing PersistenceUnitManager."},
    { "J2EE EJB-03035",                "[{0}] Parsing META-INF/persistence.xml file from persistence root {1}."},
    { "J2EE EJB-03036",                "[{0}] Initializing EntityManagerFactory named {1} with persistence provider {2}."},
    { "J2EE EJB-03037",                "[{0}] Destroying PersistenceUnitManager."},
    { "J2EE EJB-03038",                "[{0}] Closing EntityManagerFactory named {1}."},
    { "J2EE EJB-03039",                "TopLink preview persistence provider is enable and persistence.xml is not supported."},
    { "J2EE EJB-03040",                "[{0}] Binding EntityManagerFactory named {1} into application''s JNDI namespace at {2}."},
    { "J2EE EJB-03041",                 "[{0}] The @Interceptor annotation has been deprecated.  Please use " +
                                       "@Interceptors instead."},
    { "J2EE EJB-03042",                "[{0}] - <{1}> subtag: <{2}> is not supported in this release and is " +
                                       "assumed to be component class."},
    { "J2EE EJB-03043",                "<{0}> subtag: <{1}> is not supported and is " +
                                       "ignored."},
    { "J2EE EJB-03044",                "[{0}] - The bean, {1}, is missing declare the session bean type (Stateless or Stateful)"},
    { "J2EE EJB-03045",                "[{0}] - The bean type has improperly redefined in {1} as {2}."},
    { "J2EE EJB-03046",                "[{0}] - The session bean does not has at least one business " +
                                       "interface defined for client access. The bean is not accessiable " +
                                       "and usable at runtime."},
    { "J2EE EJB-03047",                "[{0}] - The bean''s transaction management type has been " +
                                       "improperly overridden in xml with {1}. The runtime behavior of " +
                                       "the bean is therefore undefined." }, 
    
  };


  /**
   * Returns the shared static array itself, not a copy. Every caller sees the same rows, and a
   * change made through one reference is seen by all.
   */
  protected Object[][] getContents()
  {
      // CONTENTS is referenced nowhere else in this class, so this return is the only way its rows
      // leave it, and any row added to or changed in the table is what this method hands out.
      return CONTENTS;
  }
}
