/*
 * Reads session-bean settings into a SessionBeanDescriptor and writes them back out. Settings come
 * from elements of the standard ejb-jar XML and from attributes of the vendor deployment XML, and
 * they are written back as <session> and <session-deployment> elements. Each parse method handles
 * the session-specific names, returns true when it consumed one, and passes every other name to
 * the superclass. The remove, init and timeout methods, lifecycle callbacks and interceptor-type
 * are recognized only when the package compatibility level is 3 or higher. One shared instance is
 * reached through getInstance. On output, most attributes are written only when their values
 * differ from fixed defaults.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.logging.EJBDeploymentMessages;
import com.dorbevel.xml.XMLUtils;
import com.oracle.bricks.j2ee.ReplicationPolicy;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class SessionBeanDescriptorXMLFactory extends ExposableBeanDescriptorXMLFactory
{

	/**
	 * Created eagerly and never replaced; the private constructor keeps this the only instance.
	 */
	private static SessionBeanDescriptorXMLFactory instance = new SessionBeanDescriptorXMLFactory();
  
  /**
	*	Constructor
	*/
  private SessionBeanDescriptorXMLFactory()
  {
  
  }
  
  public static SessionBeanDescriptorXMLFactory getInstance()
  {
    return instance;
  }
  
	/**
	 * The descriptor is cast to SessionBeanDescriptor, so callers must pass a session bean
	 * descriptor. Branch order matters: the interceptor's callback parser is tried before
	 * timeout-method and init-method, so any name it claims never reaches those branches.
	 */
	protected boolean parseEJBJarXMLNode(BeanDescriptor desc, Node node)
		throws InstantiationException
	{
    String name = node.getNodeName();
    String value = XMLUtils.getStringValue(node);
		// Compatibility 2 or lower turns off every EJB 3 branch below, so those elements fall
		// through to the superclass.
		boolean ejb30 = desc.getEJBPackage().getCompatibility() >= 3;
		SessionBeanDescriptor descriptor = (SessionBeanDescriptor)desc;
    
		if (name.equals("session-type"))
      parseSessionType(desc, value);
    else if (name.equals("service-endpoint"))
      descriptor.setServiceEndpointName(value);
    else if (name.equals("transaction-type"))
      parseTransactionType(desc, value);
    else if (ejb30 && name.equals("callback-listener"))
      throw new InstantiationException("<callback-listener> has been removed from the spec and is unsupported.  Please place your callbacks on an interceptor class and use <interceptor> and <interceptor-binding> instead.");
		else if (ejb30 && name.equals("remove-method"))
      parseRemoveMethod(descriptor, node);
		else if (ejb30 && descriptor.getBeanInterceptor().parseCallbackMethod(desc, name, node))
			;
		else if (ejb30 && name.equals("timeout-method"))
		{
			// Only the nested method-name is read; the timeout method is stored by name alone.
			String methodName = XMLUtils.getSubnodeValue(node, "method-name");
			if (methodName == null)
				throw new InvalidEJBAssemblyException("Missing <method-name> from <timeout-method>");
			descriptor.setTimeoutMethodName(methodName);
		}
		else if (ejb30 && name.equals("init-method"))
			parseInitMethod(descriptor, node);

		else
      return super.parseEJBJarXMLNode(descriptor, node);
      
    // Reached by every branch that handled the node, including the empty statement taken when the
    // interceptor consumed a callback.
    return true;
	}
  
  /**
   * Matching is case-insensitive, so "stateful" and "STATEFUL" both map to STATEFUL_SESSION; any
   * other text is rejected.
   */
  protected void parseSessionType(BeanDescriptor desc, String type)
    throws InstantiationException
  {
    int beanType = BeanDescriptor.SESSION;
    if (type.equalsIgnoreCase("Stateful"))
      beanType = BeanDescriptor.STATEFUL_SESSION;
    else if (type.equalsIgnoreCase("Stateless"))
      beanType = BeanDescriptor.STATELESS_SESSION;
    else
      throw new InvalidEJBAssemblyException("Invalid <session-type>, type="+type, "Appendix B.2");
	// A descriptor still at the generic SESSION type takes the parsed type. One already typed must
	// match. For example, a bean already marked stateless whose XML says Stateful throws, while
	// XML saying Stateless changes nothing.
	if (desc.getBeanType() == BeanDescriptor.SESSION)
	  desc.setBeanType(beanType);
	else if (desc.getBeanType() != beanType)
	  throw new InstantiationException("[" + desc.getContextId() + "] - According to EJB 3.0 Spec (Core Contract) section 18.2., session bean type cannot be overridden in deployment descriptor");
  }

	/**
	 * The method name must be present and must not be the "*" wildcard, because a remove method
	 * has to name one concrete method.
	 */
	protected void parseRemoveMethod(SessionBeanDescriptor desc, Node node)
		throws InstantiationException
	{
		// assume just one method
		Node beanNode = XMLUtils.getSubnode(node, "bean-method");
		if (beanNode == null)
			throw new InstantiationException("Missing <bean-method> tag under <remove-method> for bean"+desc.getName());
		MethodDescriptor methodDesc = new MethodDescriptor(null);
		methodDesc.parseEjbJarXml(beanNode);
		if ((methodDesc.getName() == null)||(methodDesc.getName().equals("*")))
			throw new InstantiationException("Missing or null <method-name> tag under <remove-method> for bean"+desc.getName());
		// Boolean.valueOf yields true only for "true" in any case. A missing element gives null
		// and so false, meaning the bean is not retained after an exception.
		boolean retainIfExc = Boolean.valueOf(XMLUtils.getSubnodeValue(node, "retain-if-exception")).booleanValue();
		desc.getRemoveMethods().add(new RemoveMethod(methodDesc, retainIfExc));
    
	}

	/**
	 * Like the element parser, this returns true for handled attributes and defers the rest to the
	 * superclass.
	 */
	protected boolean parseOracleEJBJarXMLAttribute(BeanDescriptor desc, String name, String value)
		throws InstantiationException
	{
    SessionBeanDescriptor descriptor = (SessionBeanDescriptor)desc;
    
    if (name.equals("replication"))
    {
      // There's already an "inherited" value
      if (!"inherited".equals(value))
      {
        // Any value other than "inherited" replaces the current policy with a fresh one whose
        // trigger comes from the attribute text. "inherited" keeps whatever policy is already set.
        descriptor.setReplicationPolicy(new ReplicationPolicy());
        descriptor.getReplicationPolicy().setReplicationTrigger(ReplicationPolicy.convertReplicationTrigger(value));
      }
    }
    else if (name.equals("persistence-filename"))
      descriptor.setPersistenceFilename(value);
		else if (name.equals("home"))
		{
			// ignore
		}
    else if (name.equals("transaction-timeout"))
      descriptor.setTransactionTimeout(XMLUtils.parseInt("transaction-timeout", value));
    else if (name.equals("timeout") || name.equals("idletime") || name.equals("memory-threshold")
      || name.equals("max-instances-threshold") || name.equals("resource-check-interval") || name.equals("passivate-count"))
    {
      // On a bean that is not stateful, these attributes only raise a warning and are still
      // reported as handled, so they are silently not applied. Values go through
      // parseNeverStringOrInt, mirroring getIntAsStringOrNever on output.
      if (!descriptor.isStateful())
        EJBDeploymentMessages.warningStatefulSessionBeanTags(descriptor, name);
      else if (name.equals("timeout"))
        descriptor.setTimeout(parseNeverStringOrInt(name, value));
      else if (name.equals("idletime"))
        descriptor.setIdletime(parseNeverStringOrInt(name, value));
      else if (name.equals("memory-threshold"))
        descriptor.setMemoryThreshold(parseNeverStringOrInt(name, value));
      else if (name.equals("max-instances-threshold"))
        descriptor.setMaxInstancesThreshold(parseNeverStringOrInt(name, value));
      else if (name.equals("resource-check-interval"))
        descriptor.setResourceCheckInterval(parseNeverStringOrInt(name, value));
      else if (name.equals("passivate-count"))
        descriptor.setPassivateCount(parseNeverStringOrInt(name, value));
    }
		else if ((descriptor.getEJBPackage().getCompatibility() >= 3) && name.equals("interceptor-type"))
			descriptor.setInterceptorType(value);
    else
      return super.parseOracleEJBJarXMLAttribute(descriptor, name, value);

    return true;
  }
  
  public void writeOracleEJBJarXML(BeanDescriptor desc, PrintWriter out, String indentation)
    throws IOException
  {
    // The attribute string is built before the superclass writes the nested content, so all
    // session attributes land on the opening tag.
    out.println(indentation + "<" + "session-deployment" + getOracleEJBJarXMLAttributes(desc) + ">");
    super.writeOracleEJBJarXML(desc, out, indentation);
    out.println(indentation + "</" + "session-deployment" + ">");
  }
  
  public void writeEJBJarXML(BeanDescriptor descriptor, PrintWriter out, String indentation)
    throws IOException
  {
    // Only the wrapper element is written here; the superclass fills the body and calls
    // writeBeanSpecificEJBJarXMLTags.
    out.println(indentation + "<" + "session" + ">");
    super.writeEJBJarXML(descriptor, out, indentation);
    out.println(indentation + "</" + "session" + ">");
  }
  
  protected String getOracleEJBJarXMLAttributes(BeanDescriptor desc)
  {
    SessionBeanDescriptor descriptor = (SessionBeanDescriptor)desc;
    StringBuffer attributes = new StringBuffer(super.getOracleEJBJarXMLAttributes(desc));
    
    if (descriptor.isStateful())
    {
      // Stateful attributes are omitted when equal to their defaults: 1800, 300, 80, 90 and 180.
      // For example, a timeout of 3600 is written, but 1800 is not.
      if (descriptor.getTimeout() != 1800)
        appendAttribute("timeout", getIntAsStringOrNever(descriptor.getTimeout()), attributes);
      if (descriptor.getIdletime() != 300)
        appendAttribute("idletime", getIntAsStringOrNever(descriptor.getIdletime()), attributes);
      if (descriptor.getMemoryThreshold() != 80)
        appendAttribute("memory-threshold", getIntAsStringOrNever(descriptor.getMemoryThreshold()), attributes);
      if (descriptor.getMaxInstancesThreshold() != 90)
        appendAttribute("max-instances-threshold", getIntAsStringOrNever(descriptor.getMaxInstancesThreshold()), attributes);
      if (descriptor.getResourceCheckInterval() != 180)
        appendAttribute("resource-check-interval", getIntAsStringOrNever(descriptor.getResourceCheckInterval()), attributes);
      // A negative passivate count is treated as unset and omitted.
      if (descriptor.getPassivateCount() >= 0)
        appendAttribute("passivate-count", String.valueOf(descriptor.getPassivateCount()), attributes);
    }
    
    // A transaction timeout of -1 is treated as unset and omitted.
    if (descriptor.getTransactionTimeout() != -1)
      appendAttribute("transaction-timeout", String.valueOf(descriptor.getTransactionTimeout()), attributes);
    
    // This attribute is always emitted; a null filename is written as "[NONE]".
    if (descriptor.getPersistenceFilename() != null)
      appendAttribute("persistence-filename", descriptor.getPersistenceFilename(), attributes);
    else
      appendAttribute("persistence-filename", "[NONE]", attributes);
      
    if (!descriptor.getReplicationPolicy().isNone())
      appendAttribute("replication", descriptor.getReplicationPolicy().getReplicationTriggerName(), attributes);
    
    // Only a non-default interceptor type is written.
    if (!"default".equals(descriptor.getInterceptorType()))
      appendAttribute("interceptor-type", descriptor.getInterceptorType(), attributes);
    
    return attributes.toString();
  }

  protected void writeBeanSpecificEJBJarXMLTags(BeanDescriptor descriptor, PrintWriter out, String indentation)
    throws IOException
  {
    // The superclass tags come first, so session-type and transaction-type follow them in the
    // output.
    super.writeBeanSpecificEJBJarXMLTags(descriptor, out, indentation);
    writeTag("session-type", descriptor.getBeanTypeString(), out, indentation);
    writeTag("transaction-type", getTransactionTypeString(descriptor.getTransactionType()), out, indentation);
  }
  
  /**
   * The root must be <session> in ejb-jar XML and <session-deployment> in the vendor file; any
   * other root is reported as a bean-type mismatch.
   */
  protected void validateBeanTypeOverridden(BeanDescriptor descriptor, Node rootNode, boolean isEjbJar)
    throws InstantiationException
  {
    if ((isEjbJar && !rootNode.getNodeName().equals("session"))
      || ((!isEjbJar && !rootNode.getNodeName().equals("session-deployment")))
    )
    {
      failOnBeanTypeMismatch(descriptor, rootNode.getNodeName(), isEjbJar);
    }
  }

	/**
	* Parse initialize methods and their create method.
	*/
	protected void parseInitMethod(SessionBeanDescriptor desc, Node node)
		throws InstantiationException
	{
		Node beanMethodNode = XMLUtils.getSubnode(node, "bean-method");
		if (beanMethodNode == null)
			throw new InstantiationException("Missing <bean-method> tag under <init-method> for bean"+desc.getName());
		MethodDescriptor initMethodDesc = new MethodDescriptor(null);
		initMethodDesc.parseEjbJarXml(beanMethodNode);
		// The same rule as for remove methods applies: the name must be present and must not be
		// the "*" wildcard.
		if ((initMethodDesc.getName() == null)||(initMethodDesc.getName().equals("*")))
			throw new InstantiationException("Missing or null <method-name> tag under <init-method> for bean"+desc.getName());

		// read whatever is under <create-method> as a method descriptor

		Node createMethodNode = XMLUtils.getSubnode(node, "create-method");
		String createMethodName = null;
		// A missing create-method yields an empty name instead of null, so the stored InitMethod
		// always carries a non-null string.
		if (createMethodNode == null)
			createMethodName = "";		// means nothing
		else
		{
			MethodDescriptor createMethodDesc = new MethodDescriptor(null);
			createMethodDesc.parseEjbJarXml(createMethodNode);
			// A create-method that is present must also name a concrete method, but only its name
			// is kept, not its parameters.
			if ((createMethodDesc.getName() == null)||(createMethodDesc.getName().equals("*")))
				throw new InstantiationException("Missing or null <method-name> tag under <create-method> for bean"+desc.getName());
			createMethodName = createMethodDesc.getName();
		}
		desc.getInitMethods().add(new InitMethod(initMethodDesc, createMethodName));
	}
}
