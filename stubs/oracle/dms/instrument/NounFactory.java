// Stand-in for the monitoring library's noun factory (oracle.dms): creates the nodes of the
// monitoring tree.
package oracle.dms.instrument;

public class NounFactory
{
  public NounIntf create(NounIntf parent, String name, String type)
  {
    return new Noun(parent, name, type);
  }
}
