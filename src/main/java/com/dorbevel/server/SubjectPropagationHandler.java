package com.dorbevel.server;

import java.security.AccessController;

import javax.security.auth.Subject;

import oracle.oc4j.common.CommonThreadState;

public class SubjectPropagationHandler {
  static SubjectPropagationHandler s_singleton;
  private SubjectPropagationConfiguration m_configuration;

  protected SubjectPropagationHandler() {
  }

  protected SubjectPropagationHandler(
    SubjectPropagationConfiguration configuration) {
    m_configuration = configuration;
  }

  public static SubjectPropagationHandler getInstance() {
    if (null != s_singleton) {
      return s_singleton;
    }
    s_singleton = new SubjectPropagationHandler();
    return s_singleton;
  }

  public SubjectPropagationConfiguration getConfiguration() {
    if (null != m_configuration) {
      return m_configuration;
    }
    return SubjectPropagationConfiguration.getConfiguration();
  }

  public Subject getCurrentSubject() {
    Subject subject = CommonThreadState.getCurrent().getRawPropagatedSubject();
    if (null == subject) {
      //fall back to the subject of the current access control context
      subject = Subject.getSubject(AccessController.getContext());
    }
    //NO_SUBJECT is just a holder for when we want to clear the subject
    return (CommonThreadState.NO_SUBJECT == subject) ? null : subject;
  }

  public void setCurrentSubject(Subject subject) {
    //false is to prevent merging of subjects.
    CommonThreadState.getCurrent().setPropagatedSubject(subject, false);
  }

}
