package com.dorbevel.server.ejb;

/**
 * The container's context of one entity bean instance: its home, and whether SQL has run for it
 * yet (a new bean not yet inserted has none).
 */
public class DorbevelEntityContext
{
  private EntityEJBHome home;
  private boolean sqlExecuted;

  public DorbevelEntityContext(EntityEJBHome home)
  {
    this.home = home;
  }

  public EntityEJBHome getHome()
  {
    return home;
  }

  public boolean isSqlExecuted()
  {
    return sqlExecuted;
  }

  public void setSqlExecuted(boolean sqlExecuted)
  {
    this.sqlExecuted = sqlExecuted;
  }
}
