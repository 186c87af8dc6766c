/*
 * Passes the four positional values from the parser to the administrator to bind a web application
 * to a web site.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

/**
 * -bindWebApp A W S R
 */
public class BindWebAppCommand extends AdminCommandBase
{
  private final String applicationName;
  private final String webApp;
  private final String webSite;
  private final String contextRoot;

  public BindWebAppCommand(String applicationName, String webApp, String webSite,
                           String contextRoot)
  {
    this.applicationName = applicationName;
    this.webApp = webApp;
    this.webSite = webSite;
    this.contextRoot = contextRoot;
  }

  protected void run(ApplicationServerAdministrator administrator) throws Exception
  {
    // The arguments are in the order the parser reads them: application, web app, web site,
    // context root.
    administrator.bindWebApp(applicationName, webApp, webSite, contextRoot);
  }
}
