package com.dorbevel.server;

import com.dorbevel.security.MemoryUser;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.rmi.RMIPermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The server's settings, read from server.properties in its config folder. Relative paths in
 * the settings are taken from the folder that holds the config folder (the server's home).
 */
public class ApplicationServerConfig
{
  public static final String SETTINGS_FILE = "server.properties";

  private final File configDirectory;
  private final Properties settings = new Properties();
  private ApplicationConfig defaultApplicationConfig;

  public ApplicationServerConfig(File configDirectory) throws IOException
  {
    this.configDirectory = configDirectory.getAbsoluteFile();
    InputStream in = new FileInputStream(new File(this.configDirectory, SETTINGS_FILE));
    try {
      settings.load(in);
    }
    finally {
      in.close();
    }
  }

  public Properties getProperties()
  {
    return settings;
  }

  public String getProperty(String name, String defaultValue)
  {
    String value = settings.getProperty(name);
    return (value == null || value.trim().length() == 0) ? defaultValue : value.trim();
  }

  public int getIntProperty(String name, int defaultValue)
  {
    String value = getProperty(name, null);
    return value == null ? defaultValue : Integer.parseInt(value);
  }

  /**
   * A path setting; a relative one is taken from the server's home.
   */
  public File getFile(String name, String defaultValue)
  {
    File file = new File(getProperty(name, defaultValue));
    if (!file.isAbsolute())
      file = new File(configDirectory.getParentFile(), file.getPath());
    return file;
  }

  /**
   * localhost-is-admin: a client on this machine is let in as the administrator.
   */
  public boolean isLocalhostIsAdmin()
  {
    return "true".equalsIgnoreCase(getProperty("localhost-is-admin", "false"));
  }

  /**
   * The default ("default") application's config, whose user manager holds the administrator
   * named by admin.user and admin.password.
   */
  public synchronized ApplicationConfig getDefaultApplicationConfig() throws InstantiationException
  {
    if (defaultApplicationConfig == null) {
      String password = getProperty("admin.password", null);
      if (password == null)
        throw new InstantiationException("No admin.password in " +
                                         new File(configDirectory, SETTINGS_FILE));
      UserManager userManager = new UserManager();
      userManager.setAdminUser(createUser(getProperty("admin.user", "admin"), password));
      StringTokenizer names = new StringTokenizer(getProperty("users", ""), ", ");
      while (names.hasMoreTokens()) {
        String name = names.nextToken();
        userManager.addUser(createUser(name, getProperty("user." + name + ".password", null)));
      }
      defaultApplicationConfig = new ApplicationConfig("default", null, userManager);
    }
    return defaultApplicationConfig;
  }

  /**
   * A user with the ORMI permissions of user.NAME.permissions: separated by ';', each a name and
   * optionally its actions after a blank ("subject.propagation *;naming.modify").
   */
  private MemoryUser createUser(String name, String password)
  {
    MemoryUser user = new MemoryUser(name, password);
    StringTokenizer permissions = new StringTokenizer(getProperty("user." + name + ".permissions", ""), ";");
    while (permissions.hasMoreTokens()) {
      String permission = permissions.nextToken().trim();
      int blank = permission.indexOf(' ');
      if (blank < 0)
        user.addPermission(new RMIPermission(permission));
      else
        user.addPermission(new RMIPermission(permission.substring(0, blank), permission.substring(blank + 1).trim()));
    }
    return user;
  }
}
