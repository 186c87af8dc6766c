// Stand-in for the clustering library's J2EE replication policy (when a component's state is
// replicated to the other members of its group). Only the trigger, which the session bean
// descriptors read and write, is kept; nothing here replicates.
package com.oracle.bricks.j2ee;

public class ReplicationPolicy
{
  public static final int TRIGGER_NONE = 0;
  public static final int TRIGGER_INHERITED = 1;

  private static final String[] TRIGGER_NAMES = { "none", "inherited", "onRequestEnd", "onShutdown" };

  private int replicationTrigger = TRIGGER_INHERITED;

  /**
   * The trigger for a descriptor value ("none", "inherited", "onRequestEnd", "onShutdown", any
   * letter case); any other value is refused.
   */
  public static int convertReplicationTrigger(String value)
  {
    for (int i = 0; i < TRIGGER_NAMES.length; i++)
    {
      if (TRIGGER_NAMES[i].equalsIgnoreCase(value))
        return i;
    }
    throw new IllegalArgumentException("Invalid replication trigger: " + value);
  }

  public void setReplicationTrigger(int replicationTrigger)
  {
    this.replicationTrigger = replicationTrigger;
  }

  public String getReplicationTriggerName()
  {
    return TRIGGER_NAMES[replicationTrigger];
  }

  /**
   * True when the state is never replicated.
   */
  public boolean isNone()
  {
    return replicationTrigger == TRIGGER_NONE;
  }
}
