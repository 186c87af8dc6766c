// Stand-in for the hook framework's Extension (oracle.hooks), which no registry serves: an
// extension names the protocols (classes holding hook points) it needs and adds its hooks when
// activated.
package oracle.hooks;

public interface Extension
{
  public Class[] getDependentProtocols();

  public void activate(String[] args);
}
