package com.dorbevel.server;

import com.dorbevel.util.EJBProperties;
import com.dorbevel.util.SecurityProperties;

import oracle.oc4j.common.CommonThreadState;

public class SubjectPropagationConfiguration {
  private static SubjectPropagationConfiguration s_singleton;

  private Boolean m_enabled;

  protected SubjectPropagationConfiguration() {
  }

  static void reset() {
    s_singleton = null;
  }

  protected void init() {
    if (null == m_enabled) {
      //only on client side
      if (getCommonThreadState().isRemoteFatClient()) {
        m_enabled = EJBProperties.getUseJAAS();

        //if it isn't set to true, fall back to the subject propagation property
        if (! m_enabled) {
            m_enabled = isSubjectPropagationPropertyFlagOn();
        }
      } else {
        m_enabled = isSubjectPropagationPropertyFlagOn();
      }
    }
  }
    
    private Boolean isSubjectPropagationPropertyFlagOn() {
        String subjectPropStr = SecurityProperties.getSubjectPropagation();
        if (null == subjectPropStr) {
            return Boolean.FALSE;
        } 

        //accept "true" --> must be specific, not isTrue! E.g., exclude "stepup"
        //accept "merge" and "nomerge" (i.e., just make sure subject propagation is enabled!
        if (subjectPropStr.equalsIgnoreCase("true") ||
            subjectPropStr.equalsIgnoreCase("merge") || 
            subjectPropStr.equalsIgnoreCase("nomerge")) {
            return Boolean.TRUE;
        }
        
        else {// any other value
            return Boolean.FALSE;
        }
    }
  
  public static SubjectPropagationConfiguration getConfiguration() {
    if (null == s_singleton) {
      s_singleton = new SubjectPropagationConfiguration();
    }
    return s_singleton;
  }

  public boolean isSubjectPropagationEnabled() {
    if (null == m_enabled) {
      init();
    }
    return m_enabled.booleanValue();
  }

  /**
   * Returns the common thread state of the current thread.
   */
  CommonThreadState getCommonThreadState() {
    return CommonThreadState.getCurrent();
  }

}
