package com.dorbevel.server.http;

import java.util.Properties;

/**
 * A web application's container settings: the content type given to responses that set none
 * (used only when explicitly configured), and the init parameters of the security filter.
 */
class HttpApplicationConfig
{
  String     defaultContentType;
  boolean    explicitDefaultContentType;
  Properties securityFilterProperties= new Properties();

  boolean isExplicitDefaultContentType()
  {
    return explicitDefaultContentType;
  }

  String getDefaultContentType()
  {
    return defaultContentType;
  }

  Properties getSecurityFilterProperties()
  {
    return securityFilterProperties;
  }
}
