// Stand-in for the hook framework's two-argument editing hook point (oracle.hooks), which no
// registry serves: the hooks added under their names run in the order added, each getting the
// first argument as the previous hook returned it.
package oracle.hooks;

import java.util.LinkedHashMap;
import java.util.Map;

public class Edit2HookPoint
{
  private Map hooks = new LinkedHashMap();

  public synchronized void addHook(String hookName, Hook.Edit2 hook)
  {
    hooks.put(hookName, hook);
  }

  public Object execute(Object arg1, Object arg2)
  {
    Object[] current;
    synchronized (this)
    {
      current = hooks.values().toArray();
    }
    for (int i = 0; i < current.length; i++)
      arg1 = ((Hook.Edit2) current[i]).execute(arg1, arg2);
    return arg1;
  }
}
