// Stand-in for the monitoring library's phase sensor (oracle.dms): counts the completed phases and
// adds up their time; the derived metrics are kept as the flags they were asked with.
package oracle.dms.instrument;

public class PhaseEvent implements PhaseEventIntf
{
  private final NounIntf parent;
  private final String   name;
  private final String   description;
  private int  metrics;
  private long completed;
  private long totalTime;
  private int  active;

  PhaseEvent(NounIntf parent, String name, String description)
  {
    this.parent= parent;
    this.name= name;
    this.description= description;
  }

  public synchronized long start()
  {
    active++;
    return System.currentTimeMillis();
  }

  public synchronized void stop(long token)
  {
    active--;
    completed++;
    totalTime+= System.currentTimeMillis() - token;
  }

  public synchronized void deriveMetric(int metrics)
  {
    this.metrics|= metrics;
  }

}
