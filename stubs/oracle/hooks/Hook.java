// Stand-in for the hook framework's Hook types (oracle.hooks), which no registry serves: a hook is
// code an extension adds at a hook point; Edit2 hooks get two arguments and hand back the first
// (possibly changed), Read1 hooks only read their one argument.
package oracle.hooks;

public interface Hook
{
  public interface Edit2 extends Hook
  {
    public Object execute(Object arg1, Object arg2);
  }

  public interface Read1 extends Hook
  {
    public void execute(Object arg1);
  }
}
