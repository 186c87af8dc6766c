package oracle.oc4j.hooks;

import oracle.hooks.Edit2HookPoint;
import oracle.hooks.Read1HookPoint;

/**
 * The hook points of an application's life cycle. POST_INIT_APPLICATION and
 * POST_DESTROY_APPLICATION run with the application's config and the application, after it is
 * initialized (started) and after it is destroyed; POST_STOP_APPLICATION runs with the application
 * after it is stopped.
 */
public class ApplicationProtocol
{
  public static final Edit2HookPoint POST_INIT_APPLICATION = new Edit2HookPoint();
  public static final Read1HookPoint POST_STOP_APPLICATION = new Read1HookPoint();
  public static final Edit2HookPoint POST_DESTROY_APPLICATION = new Edit2HookPoint();
}
