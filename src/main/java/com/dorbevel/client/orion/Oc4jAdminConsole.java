/*
 * Serves as the command-line entry point of the admin client. main prints usage or runs
 * executeCommand, mapping exceptions to process exit codes. executeCommand first looks for an
 * offline command, either first or fourth, and runs it without a server. Otherwise it consumes
 * url, username and password, builds a JNDI environment (OPMN mode replaces the credentials with
 * "admin" and the formfactor file), looks up the ServerAdministrator, and hands the remaining
 * arguments to AdminCommandParser before executing the parsed command. execute wraps the same path
 * for callers that want a boolean instead of a process exit.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.util.OC4JRuntimeProperties;
import com.dorbevel.util.ServerProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;

import oracle.as.j2ee.transaction.tpc.OfflineTransactionLogTool;
import oracle.j2ee.rmi.RMIInitialContextFactory;
import oracle.oc4j.configuration.ConfigException;
import oracle.oc4j.sql.config.ConvertLegacyConfig;

public class Oc4jAdminConsole {
  
  public static void main(String[] args) {
    
    // -help is recognized only as the first argument; with it, or with no arguments, the usage is
    // printed and the process exits with 9.
    if (args == null || args.length == 0 || args[0].equals("-help"))
    {
	System.out.println(AdminCommandUsage.getUsage());
	System.exit(9);
    }    
    
    try {
      executeCommand(args);
    }
    //exceptions that will supply return code...
    catch (AdminCommandException e) {
      // An AdminCommandException supplies its own exit code, any other Throwable exits with 1, and
      // normal completion exits with 0.
      System.err.println("Error: " + e.getMessage());
      System.exit(e.getReturnCode());   
    } 
    //exceptions that will not supply return code...
    catch (Throwable t) {
      System.err.println("Error: " + t.getMessage());
      System.exit(1);
    }

    //all normal commands finish this way
    System.exit(0);
  }
  
  /**
   * Neither prints nor exits: any Throwable, Errors included, becomes false and its message is
   * lost.
   */
  public static boolean execute(String[] args) {
    try {
	executeCommand(args);
	return true;
    }
    catch (Throwable t) {
	return false;
    }
  }
 
  public static void executeCommand(String[] args) throws AdminCommandException
    {
      // This repeats main's guard so that callers coming through execute still get code 9.
      if (args == null || args.length == 0 || args[0].equals("-help"))
        throw new AdminCommandException("Missing command", 9);
      

        
      // The list is copied because getNextArgument removes from the front and the fixed-size list
      // from Arrays.asList rejects removal; the copy also leaves the caller's array intact.
      List arguments = new ArrayList(Arrays.asList(args));
      
      String ormiUrl = null;
      String userName = null;
      String password = null;
      String commandName = "";

      //get the command name if first argument
      if(arguments.get(0).equals(AdminCommandUsage.CONVERT_DATASOURCE_CONFIGURATION_COMMAND) ||
                 arguments.get(0).equals(AdminCommandUsage.ANALYZE_JTA_LOGS_COMMAND) ||
                 arguments.get(0).equals(AdminCommandUsage.UPDATE_JTA_LOGS_COMMAND)  ){
          // Detection here uses case-sensitive equals. The later equalsIgnoreCase dispatch
          // therefore only ever sees one of the exact constants or "".
          commandName = (String)arguments.get(0);
      }
      
      //get the command name if 4th argument.  This allows for commands that don't use connection parameters exactly like other commands do
      if(commandName.equals("") && arguments.size() >= 4){
          if(arguments.get(3).equals(AdminCommandUsage.CONVERT_DATASOURCE_CONFIGURATION_COMMAND) ||
                 arguments.get(3).equals(AdminCommandUsage.ANALYZE_JTA_LOGS_COMMAND) ||
                 arguments.get(3).equals(AdminCommandUsage.UPDATE_JTA_LOGS_COMMAND)  ){
              //remove the connection arguments
              arguments.remove(0);
              arguments.remove(0);      
              arguments.remove(0);
              
              // After three removals from index 0 the command switch is at the head and stays in
              // the list, so each handler receives it first.
              commandName = (String)arguments.get(0);
              System.out.println("Ignoring connection arguments for offline command.");
          }    
      }
      
      // Offline commands return here without connecting or authenticating.
      if(commandName.equalsIgnoreCase(AdminCommandUsage.CONVERT_DATASOURCE_CONFIGURATION_COMMAND)){
         convertDataSourceConfiguration(arguments);
         return;
      }else if(commandName.equalsIgnoreCase(AdminCommandUsage.ANALYZE_JTA_LOGS_COMMAND)){
            new OfflineTransactionLogTool(arguments).analyzeTransactionLogs();
            return;
      }else if(commandName.equalsIgnoreCase(AdminCommandUsage.UPDATE_JTA_LOGS_COMMAND)){
            new OfflineTransactionLogTool(arguments).updateTransactionLogs();
            return;
      }

      // The URL must parse as a non-lookup RMILocation, or the command stops here.
      ormiUrl = AdminCommandUtils.getNextArgument(arguments, "<ormi-url>");
      if(!AdminCommandUtils.isValidOrmiUrl(ormiUrl))
	  throw new AdminCommandException("Missing ormi[s]://<host>:<port>");
      
      // Locality is decided from the URL before login and passed to the command just before it
      // runs.
      boolean isLocalHost = AdminCommandUtils.isLocalHost(ormiUrl);  

      // A missing username or password gives code 11.
      userName = AdminCommandUtils.getNextArgument(arguments, "username");
      password = AdminCommandUtils.getNextArgument(arguments, "password");
              
      Hashtable environment = new Hashtable();
      // In OPMN mode the command-line username and password are still consumed above but replaced
      // here: the username becomes "admin" and the password the formfactor contents. A read
      // failure stops the command.
      boolean opmnFlag = ServerProperties.getRunningInIAS();
      if( opmnFlag )
      {
          environment.put( "OPMN", "true" );
          userName = "admin";
          try
          {
              
              String oracleHome = OC4JRuntimeProperties.getOracleHome();
              password = readFormFactor( oracleHome );
          }
          catch( IOException e )
          {
              throw new AdminCommandException ("Password unavailable for OPMN flag on");
          }
      }

      // The factory class name is placed in the environment, but the context below comes from
      // directly instantiating RMIInitialContextFactory.
      environment.put(Context.PROVIDER_URL, ormiUrl);
      environment.put(Context.SECURITY_PRINCIPAL, userName);
      environment.put(Context.SECURITY_CREDENTIALS, password);
      environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");

      ApplicationServerAdministrator administrator;
      try {
        Context context = new RMIInitialContextFactory().getInitialContext(environment);
        // A looked-up object of another type fails the cast; that is not caught here and reaches
        // main's Throwable handler, giving exit 1.
        administrator =  (ApplicationServerAdministrator) context.lookup("java:comp/ServerAdministrator");
      }
      catch (CommunicationException e) {
        // CommunicationException subclasses NamingException, so this catch must come first; it
        // maps to code 2.
        throw createCannotConnectException(e);
      }
      catch (NamingException e) {
        AdminCommandException ace = null;
        // ConnectException is itself an IOException, so it is tested first and maps to code 2. Any
        // other IOException maps to 3. With no root cause, the lookup is reported as failed.
        if (e.getRootCause() != null) {
          if (e.getRootCause() instanceof ConnectException) {
            ace = createCannotConnectException(e.getRootCause());
          }
          else if (e.getRootCause() instanceof IOException) {
            ace = new AdminCommandException(
                    e.getRootCause(),
                    "IOException communicating with the remote server: " +
                    e.getRootCause().getMessage());
            ace.setReturnCode(3);
          }
          else {
            ace = new AdminCommandException(
                    e.getRootCause(),
                    "Unexpected error during lookup : " + e.getMessage());
          }
        }
        else {
          ace = new AdminCommandException(
                    e,
                    "Unable to find java:comp/ServerAdministrator: " +
                    e.getMessage());
        }

        throw ace;
      }
      
      AdminCommandBase command;
      try {
  	command = AdminCommandParser.parse(arguments);
      }
      catch (AdminCommandException ace) {
  	// A parser exception with return code 0 is treated as information: it is printed and the
  	// method returns normally, so main exits with 0.
  	if (ace.getReturnCode() == 0) {
  	  System.out.println(ace.getMessage());
  	}
  	else {
      throw ace;
  	}
  	return;
      }
      command.setIsLocalHost(isLocalHost);
      command.execute(administrator);        
    }

  /**
   * Code 2 separates connection failures from IOException failures (3) and other errors.
   */
  private static AdminCommandException createCannotConnectException(Throwable e) {
    AdminCommandException ace = new AdminCommandException(
        e,
        "Could not connect to the remote server. Please check if the server is down or the client is "
                                                                  +
        "using invalid host, ORMI port or password to connect: " +
        e.getMessage());
    ace.setReturnCode(2);
    return ace;
  }

   /**
    * Opens <oracleHome>/opmn/conf/.formfactor and takes one read of at most 48 bytes, decoded with
    * the platform charset. Nothing is trimmed, so a trailing newline stays part of the returned
    * password.
    */
   private static String readFormFactor( String oraclehome ) throws IOException
   {
       FileInputStream fis = null;
       String formfactor = null;
       String fname = oraclehome + File.separator + "opmn" + File.separator + "conf" +
	   File.separator + ".formfactor";
       try
       {
           fis = new FileInputStream( fname );
       }
       catch ( Exception e )
       {
           throw new IOException( "Unable to open formfactor file " +
                                              fname );
       }

       int len = 0;
       try
       {
  	 byte[] buffer = new byte[48];
	 len = fis.read(buffer);
	 if (len > 0) {
  	     formfactor = new String(buffer, 0, len);
	 }
         fis.close();
       }
       catch (IOException e)
       {
	   // check to see if the message is End of stream
	   if ( e.getMessage().equals("End of stream encountered")) {
  	       throw new IOException( "No entry found in formfactor file " + fname);
	   }
	   else {
  	       throw new IOException( "I/O error encountered reading formfactor file "+ fname );
	 }
       }
       // An empty file makes read return -1, which lands here.
       if (len <= 0) {
  	 throw new IOException( "No entry found in formfactor file " + fname );
       }
       else {
         return formfactor;
       }
    }
      
  /**
   * Failure to convert is printed to standard output and not rethrown, so main still exits with 0.
   * Missing file names give code 11.
   */
  private static void convertDataSourceConfiguration(final List arguments) throws AdminCommandException {
    
    // Discards the command switch, which is still at the head of the list.
    AdminCommandUtils.getNextArgument(arguments, "<-convertDataSourceConfiguration>");
    final String legacyFileName = AdminCommandUtils.getNextArgument(arguments, "<legacy file name>");
    final String convertedFileName = AdminCommandUtils.getNextArgument(arguments, "<converted file name>");
    
     try{
        // The instance is not kept; success is reported once construction returns without a
        // ConfigException.
        new ConvertLegacyConfig(legacyFileName, convertedFileName);
        System.out.println("Conversion was successful.  Please review the converted file ("+convertedFileName+") and remove any unwanted entries.");
     }catch(ConfigException e){
         System.out.println("Conversion failed.  Reason: "+e.getMessage());
         if(e.getCause() != null){
            System.out.println("Root cause: "+e.getCause());
         }
     } 
  
   }
  
  
}
