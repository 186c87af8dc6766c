// Stand-in for the monitoring library's phase sensor factory (oracle.dms): creates phase sensors
// under a noun.
package oracle.dms.instrument;

public class PhaseEventFactory
{
  public PhaseEventIntf create(NounIntf parent, String name, String description)
  {
    return new PhaseEvent(parent, name, description);
  }
}
