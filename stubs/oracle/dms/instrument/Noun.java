// Stand-in for the monitoring library's noun (oracle.dms): a named node of the monitoring
// tree; its name is the path from the root, e.g. "/app/servlets/hello".
package oracle.dms.instrument;

public class Noun implements NounIntf
{
  private final String name;

  Noun(NounIntf parent, String name, String type)
  {
    this.name= (parent == null ? "" : parent.getName()) + "/" + name;
  }

  public String getName()
  {
    return name;
  }
}
