/*
 * Carries a session bean's settings from parsing to writing: service endpoint and timeout method,
 * interceptor, remove and init methods, and the Oracle deployment values such as replication,
 * persistence file, timeouts and thresholds. The setters store what they get with no range checks.
 * isStateful compares the inherited beanType with STATEFUL_SESSION, while the constructor passes
 * SESSION.
 */
package com.dorbevel.server.ejb.deployment;

import com.oracle.bricks.j2ee.ReplicationPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * A session bean: its ejb-jar.xml parts and the <session-deployment> settings of the Oracle
 * descriptor. The stateful settings start at the values the writer leaves out; -1 means "never"
 * for the times and "not set" for the counts.
 */
public class SessionBeanDescriptor extends ExposableBeanDescriptor
{
  protected String serviceEndpointName;
  protected String timeoutMethodName;
  /**
   * There is no setter for beanInterceptor. It always starts as its own BeanInterceptor, and
   * callers work on the object getBeanInterceptor returns.
   */
  protected BeanInterceptor beanInterceptor = new BeanInterceptor();
  /**
   * These lists start empty rather than null and have no setters. The getters return the lists
   * themselves, so entries go in through them.
   */
  protected List removeMethods = new ArrayList();
  protected List initMethods = new ArrayList();
  /**
   * replicationPolicy starts as a fresh ReplicationPolicy rather than null. setReplicationPolicy
   * can replace it with any value, null included.
   */
  protected ReplicationPolicy replicationPolicy = new ReplicationPolicy();
  protected String persistenceFilename;
  /**
   * transactionTimeout starts at -1 while timeout starts at 1800, so only the former starts in the
   * "never" state.
   */
  protected int transactionTimeout = -1;
  protected int timeout = 1800;
  protected int idletime = 300;
  protected int memoryThreshold = 80;
  protected int maxInstancesThreshold = 90;
  protected int resourceCheckInterval = 180;
  /**
   * passivateCount starts at -1, the "not set" count, unlike memoryThreshold and
   * maxInstancesThreshold, which start with real values.
   */
  protected int passivateCount = -1;
  /**
   * The interceptor type starts as the string "default", not null.
   */
  protected String interceptorType = "default";

  public SessionBeanDescriptor(EJBPackage ejbPackage)
  {
    super(ejbPackage, SESSION);
  }

  /**
   * True only when the inherited beanType equals STATEFUL_SESSION.
   */
  public boolean isStateful()
  {
    return beanType == STATEFUL_SESSION;
  }

  public void setServiceEndpointName(String serviceEndpointName)
  {
    this.serviceEndpointName = serviceEndpointName;
  }

  public String getTimeoutMethodName()
  {
    return timeoutMethodName;
  }

  public void setTimeoutMethodName(String timeoutMethodName)
  {
    this.timeoutMethodName = timeoutMethodName;
  }

  public BeanInterceptor getBeanInterceptor()
  {
    return beanInterceptor;
  }

  /** RemoveMethod entries. */
  public List getRemoveMethods()
  {
    return removeMethods;
  }

  /** InitMethod entries. */
  public List getInitMethods()
  {
    return initMethods;
  }

  public ReplicationPolicy getReplicationPolicy()
  {
    return replicationPolicy;
  }

  public void setReplicationPolicy(ReplicationPolicy replicationPolicy)
  {
    this.replicationPolicy = replicationPolicy;
  }

  public String getPersistenceFilename()
  {
    return persistenceFilename;
  }

  public void setPersistenceFilename(String persistenceFilename)
  {
    this.persistenceFilename = persistenceFilename;
  }

  public int getTransactionTimeout()
  {
    return transactionTimeout;
  }

  public void setTransactionTimeout(int transactionTimeout)
  {
    this.transactionTimeout = transactionTimeout;
  }

  public int getTimeout()
  {
    return timeout;
  }

  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }

  public int getIdletime()
  {
    return idletime;
  }

  public void setIdletime(int idletime)
  {
    this.idletime = idletime;
  }

  public int getMemoryThreshold()
  {
    return memoryThreshold;
  }

  public void setMemoryThreshold(int memoryThreshold)
  {
    this.memoryThreshold = memoryThreshold;
  }

  public int getMaxInstancesThreshold()
  {
    return maxInstancesThreshold;
  }

  public void setMaxInstancesThreshold(int maxInstancesThreshold)
  {
    this.maxInstancesThreshold = maxInstancesThreshold;
  }

  public int getResourceCheckInterval()
  {
    return resourceCheckInterval;
  }

  public void setResourceCheckInterval(int resourceCheckInterval)
  {
    this.resourceCheckInterval = resourceCheckInterval;
  }

  public int getPassivateCount()
  {
    return passivateCount;
  }

  public void setPassivateCount(int passivateCount)
  {
    this.passivateCount = passivateCount;
  }

  public String getInterceptorType()
  {
    return interceptorType;
  }

  public void setInterceptorType(String interceptorType)
  {
    this.interceptorType = interceptorType;
  }
}
