// Stand-in for the monitoring library's phase sensor interface (oracle.dms): times a phase of work
// between start() and stop(token).
package oracle.dms.instrument;

public interface PhaseEventIntf
{
  long start();

  void stop(long token);

  void deriveMetric(int metrics);
}
