package com.dorbevel.server.http;

/**
 * The authenticator of a web application whose login-config's auth-method is FORM; the request
 * reports that auth type.
 */
class FormHttpAuthenticator
{
  FormHttpAuthenticator(String loginPage, String errorPage)
  {
  }
}
