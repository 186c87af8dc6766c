package com.dorbevel.util;

import java.util.Map;

/**
 * Something that carries named attributes.
 */
public interface AttributeContainer
{
  public Map getAttributes();
}
