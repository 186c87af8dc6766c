// Stand-in for the hook framework's extension loading (oracle.hooks), which no registry serves:
// loads an extension class by name, makes sure the protocols it depends on are loaded, and
// activates it with its arguments.
package oracle.hooks;

public class ExtensionManager
{
  public static Extension activate(String extensionClassName, String[] args) throws Exception
  {
    Extension extension = (Extension) Class.forName(extensionClassName).getDeclaredConstructor().newInstance();
    Class[] protocols = extension.getDependentProtocols();
    for (int i = 0; i < protocols.length; i++)
      Class.forName(protocols[i].getName(), true, protocols[i].getClassLoader());
    extension.activate(args);
    return extension;
  }
}
