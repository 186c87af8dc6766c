/*
 * Base server state for subclasses: a configuration, the logger taken from it, a lazily built
 * attribute map and an in-memory event log. setConfig must come first. It installs the logger,
 * attaches the MemoryLogger when the logger is a CollectionLogger so getLogEvents can return
 * events, and writes the start message; destroy writes the matching stop message. Until setConfig
 * runs, every log call is silently dropped because logger is null.
 */
package com.dorbevel.server;

import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.CollectionLogger;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.MemoryLogger;

import java.util.HashMap;
import java.util.Map;

public class ServerBase 
    implements AttributeContainer
{

  private ServerConfigBase config;
  protected Logger logger;

  /**
   * Set once when the class loads, so every instance reports the same start time.
   */
  protected static final long startTime = System.currentTimeMillis();
  
  protected java.util.Map attributes;
  
  private MemoryLogger memoryLogger = new MemoryLogger();

  protected static String version = "10.1.3.1.0";
  
  
  public LogEvent[] getLogEvents()
  {
    return memoryLogger.getEvents();
  }


  public long getStartTime()
  {
    return startTime;
  }
  protected void setConfig( ServerConfigBase config )
  {
    this.config = config;
    
    // config must be non-null here.
    this.logger = config.getLogger();
    
    // With any other logger type, the memory logger is not attached.
    if(logger instanceof CollectionLogger)
      ((CollectionLogger)logger).addLogger(memoryLogger);
    
    writeStarted();
  }
  
  private void writeStarted()
  {
    String version = getVersion();
    log((version == null ? "" : version+" ")+"Started");
  }

 
  private String getVersion()
  {
    return version;
  }

  private void writeStopped(String reason)
  {
    String version = getVersion();
    // With reason "shutdown" this logs "10.1.3.1.0 Stopped (shutdown)"; a null reason drops the
    // parentheses, and a null version drops the leading prefix.
    log((version == null ? "" : version+" ")+"Stopped"+
        (reason == null ? "" : " ("+reason+")"));
  }

  public void log( LogEvent event )
  {
    if ( logger != null )
      logger.log( event );
  }
  
  public void log(String message)
  {
    if ( logger != null )
      logger.log( new LogEvent(message) );
  }

  public void log(String message, Throwable t)
  {
    if ( logger != null )
      logger.log( new LogEvent(message, t) );
  }
  
  
  public String getName()
  {
    // Falls back to toString() when no config has been set yet.
    if ( config != null )
      return config.getName();
    else
      return toString();
  }
  
  public void destroy( String reason )
  {
    writeStopped(reason);
  }
  
  public ServerConfigBase getServerConfig()
  {
    return config;
  }


  public void logAndPrint(String text)
  {
    log(text);

    System.out.println(text);
  }


  public void logAndPrint(String text, Throwable t)
  {
    log(text, t);

    System.out.println(text);
    t.printStackTrace();
  }


  public Map getAttributes()
  {
    // Created on first request and kept, so every caller works on the same map.
    if (attributes == null)
      attributes = new HashMap();
      
    return attributes;
  }
}
