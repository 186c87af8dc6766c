package com.dorbevel.server.ejb;

/**
 * An entry of a CMR collection whose value changed since it was loaded: oldValue is the loaded
 * value (null for an added entry), newValue the current one (null for a removed entry).
 */
public class ChangedValue
{
  public Object oldValue;
  public Object newValue;

  public ChangedValue(Object oldValue, Object newValue)
  {
    this.oldValue = oldValue;
    this.newValue = newValue;
  }
}
