package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.logging.EJBDeploymentMessages;
import com.dorbevel.xml.XMLUtils;

import org.w3c.dom.Node;

/**
 * The EJB 3 callbacks that a bean class declares on itself: <post-construct>, <pre-destroy>,
 * <post-activate>, <pre-passivate> (each with a <lifecycle-callback-method>) and <around-invoke>
 * (with a <method-name>), checked as they are read.
 */
public class BeanInterceptor
{
  /**
   * Returns true when name is a callback tag and checks its method; false for any other tag. A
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
    if (XMLUtils.getSubnodeValue(node, methodTag) == null)
      throw new InvalidEJBAssemblyException("Missing <" + methodTag + "> from <" + name + ">");
    return true;
  }
}
