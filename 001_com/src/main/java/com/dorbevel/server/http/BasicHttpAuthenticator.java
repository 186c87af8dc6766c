package com.dorbevel.server.http;

/**
 * The authenticator of a web application whose login-config's auth-method is BASIC.
 */
class BasicHttpAuthenticator
{
  String realmName;

  BasicHttpAuthenticator(String realmName)
  {
    this.realmName= realmName;
  }
}
