// Stand-in for the hook framework's one-argument reading hook point (oracle.hooks), which no
// registry serves: the hooks added under their names run in the order added.
package oracle.hooks;

import java.util.LinkedHashMap;
import java.util.Map;

public class Read1HookPoint
{
  private Map hooks = new LinkedHashMap();

  public synchronized void addHook(String hookName, Hook.Read1 hook)
  {
    hooks.put(hookName, hook);
  }

  public void execute(Object arg1)
  {
    Object[] current;
    synchronized (this)
    {
      current = hooks.values().toArray();
    }
    for (int i = 0; i < current.length; i++)
      ((Hook.Read1) current[i]).execute(arg1);
  }
}
