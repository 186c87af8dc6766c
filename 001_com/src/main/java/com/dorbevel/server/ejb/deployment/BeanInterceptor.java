package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.logging.EJBDeploymentMessages;
import com.dorbevel.xml.XMLUtils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * The EJB 3 callbacks that a bean class declares on itself: <post-construct>, <pre-destroy>,
 * <post-activate>, <pre-passivate> (each with a <lifecycle-callback-method>) and <around-invoke>
 * (with a <method-name>), kept by tag name.
 */
public class BeanInterceptor
{
  private Map callbackMethods = new HashMap();

  /**
   * Returns true when name is a callback tag and records its method; false for any other tag. A
   * callback class other than the bean's is not supported: it is logged and the bean class is
   * assumed.
   */
  public boolean parseCallbackMethod(BeanDescriptor desc, String name, Node node)
    throws InstantiationException
  {
    String methodTag;
    String classTag;
    if (name.equals("post-construct") || name.equals("pre-destroy") || name.equals("post-activate") || name.equals("pre-passivate"))
    {
      methodTag = "lifecycle-callback-method";
      classTag = "lifecycle-callback-class";
    }
    else if (name.equals("around-invoke"))
    {
      methodTag = "method-name";
      classTag = "class";
    }
    else
      return false;

    if (XMLUtils.getSubnode(node, classTag) != null)
      EJBDeploymentMessages.warningLifecycleCallbackClass(desc, name, classTag);
    String methodName = XMLUtils.getSubnodeValue(node, methodTag);
    if (methodName == null)
      throw new InvalidEJBAssemblyException("Missing <" + methodTag + "> from <" + name + ">");
    callbackMethods.put(name, methodName);
    return true;
  }

  /**
   * The method named for a callback tag, or null.
   */
  public String getCallbackMethod(String tag)
  {
    return (String) callbackMethods.get(tag);
  }
}
