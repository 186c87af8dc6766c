package com.dorbevel.server.http;

/**
 * The authenticator of a web application whose login-config's auth-method is BASIC; the request
 * reports that auth type.
 */
class BasicHttpAuthenticator
{
  BasicHttpAuthenticator(String realmName)
  {
  }
}
