// Stand-in for the monitoring library's noun interface (oracle.dms): a named node of the
// monitoring tree under which sensors are created.
package oracle.dms.instrument;

public interface NounIntf
{
  String getName();
}
