package com.dorbevel.server.http;

/**
 * The authenticator of a web application whose login-config's auth-method is FORM, with its login
 * and error pages.
 */
class FormHttpAuthenticator
{
  String loginPage;
  String errorPage;

  FormHttpAuthenticator(String loginPage, String errorPage)
  {
    this.loginPage= loginPage;
    this.errorPage= errorPage;
  }
}
