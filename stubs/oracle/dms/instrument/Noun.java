// Stand-in for the monitoring library's noun (oracle.dms): a named, typed node of the monitoring
// tree; its name is the path from the root, e.g. "/app/servlets/hello".
package oracle.dms.instrument;

public class Noun implements NounIntf
{
  private final String name;
  private final String type;

  Noun(NounIntf parent, String name, String type)
  {
    this.name= (parent == null ? "" : parent.getName()) + "/" + name;
    this.type= type;
  }

  public String getName()
  {
    return name;
  }
}
