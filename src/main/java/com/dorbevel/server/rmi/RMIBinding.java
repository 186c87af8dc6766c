package com.dorbevel.server.rmi;

/**
 * An object bound in an RMIContext, with the modifier it was bound with.
 */
public class RMIBinding
{
  /**
   * Modifier bit: the binding is sent to the other servers of the cluster.
   */
  public static final int DISTRIBUTE_TO_CLUSTER = 1;

  private final Object object;
  private final int modifier;

  public RMIBinding(Object object, int modifier)
  {
    this.object = object;
    this.modifier = modifier;
  }

  public Object getObject()
  {
    return object;
  }

  public int getModifier()
  {
    return modifier;
  }

  public boolean isDistributeToCluster()
  {
    return isDistributeToCluster(modifier);
  }

  public static boolean isDistributeToCluster(int modifier)
  {
    return (modifier & DISTRIBUTE_TO_CLUSTER) != 0;
  }
}
