/*
 * Reads a mutable argument list from its front. getNextArgument removes and returns the head, and
 * parseInput loops over what remains, turning each allowed switch and its value into a map entry:
 * ports become Integer, hosts go through parseHostName, and a -jar path is read into bytes. ORMI
 * URL checks go through RMILocation, and uploadFile streams a file through the beginUpload,
 * upload, endUpload sequence. The error codes thrown are 11 for a missing argument, 10 for an
 * unknown switch, 12 for a bad port, 13 for an unreadable jar and 14 for a bad boolean.
 */
package com.dorbevel.client.orion;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.administration.ApplicationServerAdministrator;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

public class AdminCommandUtils implements AdminCommandConstants
{
  /**
   * Removes the head of the list, so the list must support removal. A null or empty list gives
   * code 11, with the description naming the missing item. A non-String element fails the cast.
   */
  public static String getNextArgument(List args, String description)
  throws AdminCommandException
  {
    if((args == null) || args.isEmpty())
      throw new AdminCommandException("miss argument: "+description, 11);
    return (String)args.remove(0);
  }

  /**
   * Parses switch/value pairs into a map keyed by the switch name without its leading dash.
   * 
   * @param args
   * @return Map
   */
  public static Map parseInput(List args) throws AdminCommandException
  {
    // Keys are the switch text without its leading character, e.g. "-port" becomes "port".
    Map paramMap = new HashMap();
    while(! args.isEmpty()) {
      String command = getNextArgument(args, "command");
      String varName = command.substring(1);
      // The allow-list is matched with exact case. Any other switch aborts the whole parse with
      // code 10, and the partly filled map is not returned.
      if(!(command.equals("-host") || command.equals("-port") || 
           command.equals("-display-name") || command.equals("-virtual-hosts")  || 
           command.equals("-oldHost") || command.equals("-oldPort") || 
           command.equals("-newHost") || command.equals("-newPort")  || command.equals("-secure") || 
           command.equals("-factory") || command.equals("-keystore") || 
           command.equals("-storepass")  || command.equals("-provider") || 
           command.equals("-needs-client-auth")|| 
           command.equals("-location")  || command.equals("-oldLocation")  || 
           command.equals("-newLocation") || command.equals("-pooledLocation") ||
           command.equals("-url") || command.equals("-jar")|| 
           command.equals("-xaLocation") || command.equals("-ejbLocation") ||
           command.equals("-username") || command.equals("-password") ||
           command.equals("-connectionDriver") || command.equals("-sourceLocation") ||
           command.equals("-xaSourceLocation")|| command.equals("-className")) 
           ) throw new AdminCommandException("Unknown switch: "+command, 10);
      
      // For example, "-port 23791" stores Integer 23791. "-port abc" and "-port -5" both parse
      // below zero and give code 12.
      if(varName.equals("port") || varName.equals("oldPort") || 
         varName.equals("newPort")) {
        String param = getNextArgument(args, 
            "argument following "+command);
        int port = parsePort(param);
        if(port<0) throw new AdminCommandException("invalid port format :"+param, 12);
        paramMap.put(varName, new Integer(port));
      }
      else if(varName.equals("host") || varName.equals("oldHost") || 
         varName.equals("newHost")) {
        String param = getNextArgument(args, 
            "argument following "+command);
        paramMap.put(varName, parseHostName(param));
      }
      else if (varName.equals("jar")) {
        // The whole file is read into memory. The bytes go under "jar" and only the file's name
        // under "jarName", so /tmp/drv.jar gives "drv.jar". Any read failure gives code 13.
        java.io.File jarFile = new java.io.File(getNextArgument(args, "filename for -jar"));
        byte [] data;
        try {
          data = IOUtils.getContent(jarFile);
        }
        catch (Exception e) {
          throw new AdminCommandException(e,
                                          "Unable to read file " + jarFile.getPath(),
                                          13);
        }
        paramMap.put("jar", data);
        paramMap.put("jarName", jarFile.getName());
      }      
      else {
        Object value;
        if(varName.equals("secure") || varName.equals("needs-client-auth")) {
          String param = getNextArgument(args, "argument following "+command);
          // getNextArgument throws on an empty list, so this default is reached only when the list
          // holds a null element; a missing value gives code 11 instead.
          if (param == null) {
            value = "true";
          }
          else {
            // The value is checked without regard to case but stored as typed, so "TRUE" stays
            // "TRUE".
            if (!"true".equalsIgnoreCase(param) && !"false".equalsIgnoreCase(param))
              throw new AdminCommandException(new StringBuffer().append("Invalid ").append(varName).append(" value (true/false only)").toString() , 14);
            value = param;
          }
        } else {
          value = getNextArgument(args, "argument following "+command);
        }
        paramMap.put(varName, value);
      }
    }
    return paramMap;
  }
  
  /**
   * Only the emptiness test trims; a non-blank name with spaces is returned with them.
   */
  public static String parseHostName(String hostName)
  {
    if(hostName == null || hostName.trim().length() == 0) {
      hostName = "[ALL]";
    }
    if(hostName.equalsIgnoreCase("[ALL]")) {
      return  "0.0.0.0";
		} else {
      return hostName;
		}
  }

  /**
   * Returns -1 for any unparsable text, null included. A literal "-1" yields the same value, and
   * the range is not checked, so "70000" is returned as 70000.
   */
  public static int parsePort(String port)
  {
    int rt = -1;
    try {
      rt = Integer.parseInt(port);
    }
    catch(Exception e) {
    }
    return rt;
  }
  
  /**
   * True only when RMILocation accepts the URL and it is not a lookup URL. A NamingException means
   * false; other runtime exceptions propagate.
   */
  public static boolean isValidOrmiUrl(String ormiUrl)
  {
    boolean valid = false;
    try {
      com.dorbevel.server.rmi.RMILocation location = com.dorbevel.server.rmi.RMILocation.createRMILocation(ormiUrl);
      if(!location.isLookupURL()) {
        valid = true;
      }
    }
    catch(NamingException e) {
      valid = false; 
    }
    return valid;
  }
  
  /**
   * Adds the isLocal test to the isValidOrmiUrl conditions. An UnknownHostException also yields
   * false rather than an error.
   */
  public static boolean isLocalHost(String ormiUrl)
   {
     boolean valid = false;
     try {
       com.dorbevel.server.rmi.RMILocation location = com.dorbevel.server.rmi.RMILocation.createRMILocation(ormiUrl);
       if(!location.isLookupURL()) {
		   if (location.isLocal()) {
             valid = true;
         	}
       }
     }
     catch(NamingException e) {
       valid = false;
     }
    catch(java.net.UnknownHostException e) {
       valid = false;
     }
     return valid;
   }
   
   
   /**
    * An empty file is refused before beginUpload, so no upload id is opened for it. Chunks are
    * then sent until the iterator is drained, and the id is closed with endUpload and returned.
    * Every exception, the empty-file one included, is rewrapped in a new AdminCommandException.
    */
   public static java.lang.Integer uploadFile(ApplicationServerAdministrator admin, 
      File uploadFile, String uploadName)
   throws AdminCommandException
   {
     try{
       System.out.println("Uploading file "+uploadFile.getAbsolutePath()+" to oc4j server side");
       UploadFileIterator iterator = new UploadFileIterator(uploadFile);
       if(!iterator.hasMoreBytes()) {
         throw new AdminCommandException("Uploaded file should not be empty!");
       }       
       Integer id = admin.beginUpload(uploadName);
       while(iterator.hasMoreBytes()){
         admin.upload(id, iterator.getBytes());
       }
       admin.endUpload(id);
       return id;
     }
     catch(Exception e) {
       throw new AdminCommandException(e);
     }
   }
   
}
