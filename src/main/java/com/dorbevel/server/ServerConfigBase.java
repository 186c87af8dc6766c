package com.dorbevel.server;

import com.dorbevel.util.Logger;

/**
 * The settings every ServerBase holds: its name and the logger its lines go to.
 */
public class ServerConfigBase
{
  private String name;
  private Logger logger;

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public Logger getLogger()
  {
    return logger;
  }

  public void setLogger(Logger logger)
  {
    this.logger = logger;
  }
}
