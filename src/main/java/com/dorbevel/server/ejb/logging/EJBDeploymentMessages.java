/*
 * Turns deployment events into localized log records. Each public static method packs its
 * arguments into an Object array in a fixed order, usually starting with the context id, and
 * passes that array with a message key to the shared logger, or to the inherited logException when
 * an exception is attached. The logger field is the only state, so the methods need no set-up and
 * can be called in any order. Some methods test the level first and skip building arguments when
 * the record would be dropped; the rest always build them and leave the filtering to the logger.
 */
package com.dorbevel.server.ejb.logging;

import com.dorbevel.server.Application;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.logging.i18n.EJBDeploymentMessageBundle;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.util.CustomerLogger;

/**
 * Static helpers that log EJB deployment messages through one shared logger. Each message is a
 * "J2EE EJB-030nn" key plus the listed arguments, and the logger is created with the bundle
 * class's name.
 */
public class EJBDeploymentMessages
extends EJBMessages
{
  /**
   * Static but not final. It is assigned once during class initialisation and read by every
   * method, including isLoggable, so all of these messages share one logger's level and handlers.
   */
  private static Logger m_logger = CustomerLogger.getLogger("oracle.j2ee.ejb.deployment", EJBDeploymentMessageBundle.class.getName());
  
	/**
	 * The context argument must be non-null whenever the message is logged, since getContextId is
	 * called on it.
	 */
	public static void warningGetBeansFromEJBModule(DiagnosticContext pkg)
	{
    // The level check comes first, so the argument array is not built and getContextId is not
    // called when the message would be dropped.
    if (EJBDeploymentMessages.isLoggable(Level.WARNING))
      m_logger.log(Level.WARNING, "J2EE EJB-03001", new Object[] { pkg.getContextId() });
	}
  
  /**
   * When WARNING is off, pkg is never dereferenced, so a null pkg is ignored; when WARNING is on,
   * a null pkg throws NullPointerException.
   */
  public static void warningMultiplePMEntries(DiagnosticContext pkg, String deployedName)
  {
    if (EJBDeploymentMessages.isLoggable(Level.WARNING))
      m_logger.log(Level.WARNING, "J2EE EJB-03002", new Object[] { pkg.getContextId(), deployedName });
  }
  
  public static void warningNotifyingPluggablePMs(DiagnosticContext pkg, String pMOpString, Exception e)
  {
    // The exception is passed twice: once as the last message argument, and once separately to
    // logException.
    if (EJBDeploymentMessages.isLoggable(Level.WARNING))
      EJBDeploymentMessages.logException(m_logger, Level.WARNING, "J2EE EJB-03003", new Object[] { pkg.getContextId(), pMOpString, e }, e);
  }
                      	
	/**
	 * Passes the exception both as the second message argument and as the separate final
	 * parameter, in the same way as warningNotifyingPluggablePMs.
	 */
	public static void warningGettingDataSourceName(DiagnosticContext desc, Exception e)
  {
    if (EJBDeploymentMessages.isLoggable(Level.WARNING))
      EJBDeploymentMessages.logException(m_logger, Level.WARNING, "J2EE EJB-03004", new Object[] { desc.getContextId(), e }, e);
  }
	
  /**
   * No level check here, so the arguments are built on every call and the logger alone filters by
   * level.
   */
  public static void warningPMName(DiagnosticContext desc)
  {
    m_logger.log(Level.WARNING, "J2EE EJB-03005", new Object[] { desc.getContextId() });
  }

  /**
   * Takes no arguments, so the key is logged with no parameter array, and nothing is built even
   * without a level check.
   */
  public static void warningNativeCMPName()
  {
    m_logger.log(Level.WARNING, "J2EE EJB-03006"); 
  }
	
	/**
	 * SessionBeanDescriptorXMLFactory.parseOracleEJBJarXMLAttribute calls this for timeout,
	 * idletime and the other stateful-only attributes when the bean is not stateful; name is the
	 * attribute that was not stored. It checks m_logger directly, which gives the same answer as
	 * isLoggable, since that method only forwards.
	 */
	public static void warningStatefulSessionBeanTags(DiagnosticContext desc, String name)
  {
    if (m_logger.isLoggable(Level.WARNING))
      m_logger.log(Level.WARNING, "J2EE EJB-03007", new Object[] { desc.getContextId(), name });
  }
  
  /**
   * Takes only strings and never dereferences them itself, unlike the context-based methods; the
   * order is appName, moduleName, path, deployed.
   */
  public static void infoEJBModuleDeployed(String appName, String moduleName, String path, String deployed)
  {
    if (m_logger.isLoggable(Level.INFO))
      m_logger.log(Level.INFO, "J2EE EJB-03008", new Object[] { appName, moduleName, path, deployed });
  }
	
  
	/**
	 * Uses the same order as infoEJBModuleDeployed, with codebase and message in place of path and
	 * deployed, but logs at WARNING.
	 */
	public static void warningLoadingEJBModule(String appName, String moduleName, String codebase, String message)
  {
    if (m_logger.isLoggable(Level.WARNING))
      m_logger.log(Level.WARNING, "J2EE EJB-03009", new Object[] { appName, moduleName, codebase, message });
  }

  /**
   * This method and the two after it each carry one caller-built message string as the only
   * argument, with no context id.
   */
  public static void warningPMClassNotFound(String message)
	{
    if (EJBDeploymentMessages.isLoggable(Level.WARNING))
      m_logger.log(Level.WARNING, "J2EE EJB-03010", new Object[] { message });
  }
	
  public static void warningIllegalAccessPMClass(String message)
	{
    if (EJBDeploymentMessages.isLoggable(Level.WARNING))
      m_logger.log(Level.WARNING, "J2EE EJB-03011", new Object[] { message });
  }
	
  public static void warningPMInterfaceNotImplemented(String message)
	{
    if (EJBDeploymentMessages.isLoggable(Level.WARNING))
      m_logger.log(Level.WARNING, "J2EE EJB-03012", new Object[] { message });
	}
  
  /*-    F I N E R    -*/
  
  public static void finerCreateMDBHome(DiagnosticContext desc)
  {
    // Every FINER method in this group guards with m_logger.isLoggable, so getContextId runs only
    // when FINER records would be kept.
    if (m_logger.isLoggable(Level.FINER))
      m_logger.log(Level.FINER, "J2EE EJB-03013", new Object[] { desc.getContextId() });
  }
  
  /**
   * The four bind methods take the same (context id, location) pair and differ only in their key.
   */
  public static void finerBindRemoteHome(DiagnosticContext desc, String location)
  {
    if (m_logger.isLoggable(Level.FINER))
      m_logger.log(Level.FINER, "J2EE EJB-03014", new Object[] { desc.getContextId(), location });
  }
	

  public static void finerBindRemoteBeanFactory(DiagnosticContext desc, String location)
	{
    if (m_logger.isLoggable(Level.FINER))
      m_logger.log(Level.FINER, "J2EE EJB-03015", new Object[] { desc.getContextId(), location });
  }
  
  public static void finerBindLocalHome(DiagnosticContext desc, String location)
  {
    if (m_logger.isLoggable(Level.FINER))
      m_logger.log(Level.FINER, "J2EE EJB-03016", new Object[] { desc.getContextId(), location });
  }

	public static void finerBindLocalBeanFactory(DiagnosticContext desc, String location)
  {
    if (m_logger.isLoggable(Level.FINER))
      m_logger.log(Level.FINER, "J2EE EJB-03017", new Object[] { desc.getContextId(), location });
  }
  
  /**
   * Takes the unbound path in place of a location and otherwise matches the bind messages.
   */
  public static void finerUnBindHome(DiagnosticContext desc, String path)
  {
    if (m_logger.isLoggable(Level.FINER))
      m_logger.log(Level.FINER, "J2EE EJB-03018", new Object[] { desc.getContextId(), path });
  }
  
  public static void finerNotifyPMs(DiagnosticContext pkg, String pMOpString)
  {
    if (m_logger.isLoggable(Level.FINER))
      m_logger.log(Level.FINER, "J2EE EJB-03019", new Object[] { pkg.getContextId(), pMOpString });
	}
  
  /**
   * Guarded at WARNING, unlike its FINER neighbours, so it appears under the same threshold as the
   * other warnings.
   */
  public static void warningUnableLoadClassFile(DiagnosticContext pkg, String fileName)
  {
    if (m_logger.isLoggable(Level.WARNING))
      m_logger.log(Level.WARNING, "J2EE EJB-03020", new Object[] { pkg.getContextId(), fileName });
	}
	
	/**
	 * Unlike the FINE persistence messages further down, this one checks the level before reading
	 * the context id.
	 */
	public static void fineMethodParamsIgnored(DiagnosticContext ctx, String parentTag)
  {
    if (EJBDeploymentMessages.isLoggable(Level.FINE))
      m_logger.log(Level.FINE, "J2EE EJB-03021", new Object[] { ctx.getContextId(), parentTag });
  }
  
  /**
   * These take the full BeanDescriptor so the module name and the bean name are reported as
   * separate arguments.
   */
  public static void warningInvalidTimeoutTransactionType(BeanDescriptor desc)
	{
	  // getModuleName and getBeanName are inherited helpers, and they run only when WARNING is
	  // enabled.
	  if (EJBDeploymentMessages.isLoggable(Level.WARNING))
	    m_logger.log(Level.WARNING, "J2EE EJB-03022", new Object[] { getModuleName(desc), getBeanName(desc) });

	}

  public static void warningInvalidSessionCreateTransactionType(BeanDescriptor desc)
	{
	  if (EJBDeploymentMessages.isLoggable(Level.WARNING))
	    m_logger.log(Level.WARNING, "J2EE EJB-03023", new Object[] { getModuleName(desc), getBeanName(desc) });

  }

	public static void warningOldPessimisticLockingMode(DiagnosticContext desc)
  {
    if (EJBDeploymentMessages.isLoggable(Level.WARNING))
      m_logger.log(Level.WARNING, "J2EE EJB-03024", new Object[] { desc.getContextId() });
  }
	
	public static void warningPersistenceManagerWithNoCMP(DiagnosticContext pkg)
	{
	  if (EJBDeploymentMessages.isLoggable(Level.WARNING))
	    m_logger.log(Level.WARNING, "J2EE EJB-03025", new Object[] { pkg.getContextId() });
	}

	/*-    S E V E R E    -*/
	
	public static void warningBatchCompileSystemProperty(Application app)
  {
    // Reads app.getName() only when WARNING is enabled; here the application, not a diagnostic
    // context, identifies the message.
    if (EJBDeploymentMessages.isLoggable(Level.WARNING))
      m_logger.log(Level.WARNING, "J2EE EJB-03026", new Object[] { app.getName() });
  }
	
	public static void severeDeploymentFailure(Application app, Exception e)
  {
    // Logged at SEVERE with no level check, so it is never skipped before reaching the logger.
    EJBDeploymentMessages.logException(m_logger, Level.SEVERE, "J2EE EJB-03027", new Object[] { app.getName(), e }, e);
  }


  /**
   * From here on, most messages log without a prior level check.
   */
  public static void warningPmNameSelected(DiagnosticContext module, String pmName) {
    // Unguarded, so module.getContextId() runs on every call, and a null module throws
    // NullPointerException even when warnings are switched off.
    m_logger.log(Level.WARNING, "J2EE EJB-03028",new Object[]{module.getContextId(), pmName});
  }

  public static void warningIgnoringPm(DiagnosticContext module, String pmName) {
    m_logger.log(Level.WARNING, "J2EE EJB-03029",new Object[]{module.getContextId(), pmName});
  }

  /**
   * The query text is the only argument, so the record does not say which bean or module it came
   * from.
   */
  public static void warningIgnoringEjbql(String query) {
    m_logger.log(Level.WARNING, "J2EE EJB-03030",new Object[]{query});
  }

  /**
   * Passes the Method object itself, so its text form is produced by whatever formats the record,
   * not here.
   */
  public static void warningDisableFinder(DiagnosticContext desc, Method method) {
    m_logger.log(Level.WARNING, "J2EE EJB-03031",new Object[]{desc.getContextId(), method});
  }

  public static void warningDisableSelect(DiagnosticContext desc, Method method) {
    m_logger.log(Level.WARNING, "J2EE EJB-03032",new Object[]{desc.getContextId(), method});
  }

	/**
	 * Builds its one-element array on every call, because no level guard precedes it.
	 */
	public static void warningUseJaas(DiagnosticContext module)
	{
		m_logger.log(Level.WARNING, "J2EE EJB-03033", new Object[] {module.getContextId()});
	}
	
	/*-    P E R S I S T E N C E    -*/
  
	public static void fineInitializingPersistenceUnitManager(DiagnosticContext ctx)
	{
		// These FINE persistence messages are unguarded, so the context id is read and the array
		// built on every call.
		m_logger.log(Level.FINE, "J2EE EJB-03034", new Object[] {ctx.getContextId()});
	}

	public static void fineParsingPersistenceXml(DiagnosticContext ctx, String root)
	{
		m_logger.log(Level.FINE, "J2EE EJB-03035", new Object[] {ctx.getContextId(), root});
	}

	public static void fineInitializingEntityManagerFactory(DiagnosticContext ctx, String emfName, String persistenceProvider)
	{
		m_logger.log(Level.FINE, "J2EE EJB-03036", new Object[] {ctx.getContextId(), emfName, persistenceProvider});
	}

	public static void fineDestroyingPersistenceUnitManager(DiagnosticContext ctx)
	{
		m_logger.log(Level.FINE, "J2EE EJB-03037", new Object[] {ctx.getContextId()});
	}

	public static void fineClosingEntityManagerFactory(DiagnosticContext ctx, String emfName)
	{
		m_logger.log(Level.FINE, "J2EE EJB-03038", new Object[] {ctx.getContextId(), emfName});
	}

	/**
	 * Has no arguments yet still checks the level, so the guard saves only the log call itself.
	 */
	public static void infoUsingTopLinkPreviewPersistenceProvider()
	{
		if (EJBDeploymentMessages.isLoggable(Level.INFO))
		  m_logger.log(Level.INFO, "J2EE EJB-03039");
	}

	/**
	 * Logged at FINER with no guard, unlike the FINER bind messages above.
	 */
	public static void finerBindingEntityManagerFactory(DiagnosticContext ctx, String unitName, String jndiName)
	{
		m_logger.log(Level.FINER, "J2EE EJB-03040", new Object[] {ctx.getContextId(), unitName, jndiName});
	}
  
  /**
   * Public so callers can skip building costly arguments; it only forwards to the shared logger.
   */
  public static boolean isLoggable(Level level)
  {
    return m_logger.isLoggable(level);
  }
	
	/*-    E J B 3    -*/

	public static void warningInterceptorAnnotationDeprecated(DiagnosticContext ctx)
	{
		// Every EJB 3 message from here to the end logs at WARNING without a level check.
		m_logger.log(Level.WARNING, "J2EE EJB-03041", new Object[] {ctx.getContextId()});
	}

	public static void warningLifecycleCallbackClass(DiagnosticContext ctx, String parentTag, String subTag)
	{
		m_logger.log(Level.WARNING, "J2EE EJB-03042", new Object[] {ctx.getContextId(), parentTag, subTag});
	}

	/**
	 * Carries no context id, so only the parent tag and the sub tag identify where the ignored tag
	 * appeared.
	 */
	public static void warningIgnoredTag(String parentTag, String subTag)
	{
		m_logger.log(Level.WARNING, "J2EE EJB-03043", new Object[] {parentTag, subTag});
	}
	
	public static void warningMissingSessionBeanType(DiagnosticContext ctx, String beanName)
	{
		m_logger.log(Level.WARNING, "J2EE EJB-03044", new Object[] {ctx.getContextId(), beanName});
	}
	
	public static void warningBeanTypeMismatch(DiagnosticContext ctx, String xmlFile, String beanType)
	{
		m_logger.log(Level.WARNING, "J2EE EJB-03045", new Object[] {ctx.getContextId(), xmlFile, beanType});
	}
	
	public static void warningSessionBizInterfaceNotDefined(DiagnosticContext ctx)
	{
		m_logger.log(Level.WARNING, "J2EE EJB-03046", new Object[] {ctx.getContextId()});
	}
	
	public static void warningTxTypeMismatch(DiagnosticContext ctx, String txType)
	{
		m_logger.log(Level.WARNING, "J2EE EJB-03047", new Object[] {ctx.getContextId(), txType});
	}
}
