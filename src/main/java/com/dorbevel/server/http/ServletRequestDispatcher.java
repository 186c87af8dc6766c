/*
 * Dispatches a request to one servlet, either as an include, as a forward or through invoke. While
 * the target runs, it switches the request's application, session, paths and dispatcher stack, and
 * restores them afterwards. include and forward run inside an OC4J privileged action. forward
 * clears the buffer, runs forwardInternal, then flushes and closes the response. Both paths reach
 * invoke, which answers for an unavailable servlet, sets the thread's servlet info and context
 * container, builds a filter chain (security filter first, then matching mappings) from links
 * cached on the request, and calls the servlet. For direct requests it also fires request
 * listeners and rolls back a transaction the servlet left open.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.HTTPProperties;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.AccessControlException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import oracle.dms.console.DMSConsole;
import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEventIntf;
import oracle.dms.instrument.TransTraceIntf;
import oracle.j2ee.util.TraceLogger;
import oracle.oc4j.security.OC4JPrivilegedAction;
import oracle.oc4j.security.OC4JSecurity;
import oracle.oc4j.security.SensitiveDataHidden;
import oracle.security.jazn.oc4j.JAZNServletResponse;

class ServletRequestDispatcher extends OC4JRequestDispatcher
{
  static final private ByteString EMPTY_BYTESTRING= new ByteString( "" );
  /**
   * Read once when the class loads. When false, the application's filter mappings are applied to
   * direct requests only, and on forward and include only the security filter can run.
   */
  static final private boolean FILTER_ON_DISPATCHERS= HTTPProperties.getFilterOnDispatch();

  /**
   * Target servlet data read by invoke: name, unavailability fields, instance pool for
   * single-threaded servlets and the cached DMS sensor and noun. invoke dereferences it without a
   * null check, so it must be set before include or forward.
   */
  ServletInstanceInfo info;

  /**
   * Target servlet path, normalized in place by convertServletPath; servletPathChecked makes that
   * happen at most once until reset clears both fields.
   */
  ByteString      servletPath;
  boolean         servletPathChecked= false;

  /**
   * When requestedFile is non-null, include and forwardInternal pass it and fileInformation to
   * req.localize before invoking the target.
   */
  FileInformation fileInformation;
  File            requestedFile;

  /**
   * Fetched once when the class loads; closeOpenTransactionFromServlet uses it to find and roll
   * back a transaction still bound to the thread.
   */
  private static TransactionManager m_tm = ApplicationServer.getInstance().getTransactionManager();

  /**
   * Records the ClassCastException that invoke swallows when it cannot send the unavailable error.
   */
  private static Logger m_traceLogger = TraceLogger.getLogger(ServletRequestDispatcher.class);

  
  // Constructors --------------------------------------------------------------
  public ServletRequestDispatcher()
  {
  }
  
  /**
   * A null application is rejected here, so every dispatcher built through this constructor has
   * one; invoke and forwardInternal dereference it freely.
   */
  public ServletRequestDispatcher( HttpApplication application )
  {
    if (application == null)    
      throw new NullPointerException( "application was null" );
      
    this.application= application;
  }
  
  /**
   * Delegates the null check to the one-argument constructor, then stores the named-dispatcher
   * flag.
   */
  public ServletRequestDispatcher( HttpApplication application, boolean isNamedDispatcher )
  {
    this(application);
    this.m_isNamedDispatcher= isNamedDispatcher;
  }

  // Implementation of RequestDispatcher ---------------------------------------

  /**
   * Includes the target servlet in the response, running the include
   * with OC4J privileges.
   */
  public void include(final ServletRequest request, final ServletResponse response)
    throws ServletException, IOException
  {
    // The anonymous action captures the final parameters and runs the real include inside the
    // privileged block.
    OC4JPrivilegedAction action = new OC4JPrivilegedAction()
              {
                public Object oc4jRun() throws ServletException, IOException
                {
                  unprivileged_include(request, response);
                  return null;
                }
              };

    // doPrivileged can surface any checked exception. The catches rethrow the three types include
    // declares or may throw unchanged, and wrap anything else in RuntimeException so the throws
    // clause still holds.
    try
    {
      OC4JSecurity.doPrivileged(action);
    }
    catch (ServletException ex)
    {
      throw ex;
    }
    catch (IOException ex)
    {
      throw ex;
    }
    catch (RuntimeException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Moves the request into this dispatcher's application, hides the caller's session when the
   * application differs, and invokes the target. A finally block restores application, session,
   * cookie fields, fetch statuses and the dispatcher stack, so they come back even when the target
   * throws.
   */
  private void unprivileged_include(ServletRequest request,
                                    ServletResponse response)
               throws ServletException, IOException
  {
    // Ends up holding the request's originalApplication on entry. It is written back at the end so
    // that nested includes unwind one level at a time.
    HttpApplication              previousApplication= application;
    byte                         previousInputStatus=0;
    byte                         previousOutputStatus=0;

    // A wrapped request falls back to the request bound to the current thread; the response is
    // resolved the same way on the next line.
    DorbevelHttpServletRequest  req= request instanceof DorbevelHttpServletRequest ? (DorbevelHttpServletRequest) request : DorbevelHttpServletRequest.getThreadRequest();
    DorbevelHttpServletResponse res= response instanceof DorbevelHttpServletResponse ? (DorbevelHttpServletResponse) response : DorbevelHttpServletResponse.getThreadResponse();

    // Store relevant request stuff.
    previousApplication= req.originalApplication;
    
    // If we are going to a different app, we need to save and restore the
    // old one, and switch the session accordingly.
    
    req.originalApplication=req.application;
    // Two-step shift: originalApplication becomes the caller's current application and application
    // becomes the target. With caller A including into B, this gives originalApplication A and
    // application B; the finally sets application back to A and originalApplication back to its
    // saved value.
    req.application=application;

    // Session and cookie fields are saved before the clearing below, so the finally can put the
    // caller's session back.
    DorbevelHttpSession localSession = req.session;
    byte[] savedSessionCookiePrefix = res.sessionCookiePrefix;
    byte[] savedSessionCookieValue = res.sessionCookieValue;

    // AFTER saving the old session, ensure we know nothing about it.
     if (req.application != req.originalApplication)
     {
       // Only across applications: the target can then create or join its own session without
       // touching the caller's.
       req.session = null;
       res.sessionCookiePrefix = null;
       res.sessionCookieValue = null;
     }

    // Saved so that reads and writes during the include do not change the fetch state the caller
    // sees afterwards.
    previousInputStatus= req.inputFetchStatus;
    previousOutputStatus= res.outputFetchStatus;

    if(requestedFile!=null)
      req.localize( requestedFile, fileInformation, true );
    
    // Marks the dispatch as an include; convertServletPath normalizes for every type except
    // TYPE_DIRECT.
    m_type= TYPE_INCLUDE;

    // Pushed before invoke and popped in the finally, so the stack stays balanced even when the
    // target throws.
    req.pushDispatcher(this);
    
    try
    {
      invoke(request,response);
    }
    finally
    {
      // If the target ended up with a different session, that session's request is ended and the
      // caller's session and cookie values are put back. If the session is unchanged, nothing is
      // touched.
      if (localSession != req.session)
      {
        if (req.session != null)
          req.session.endRequest();
        
        req.session = localSession;
        res.sessionCookiePrefix = savedSessionCookiePrefix;
        res.sessionCookieValue = savedSessionCookieValue;
      }
      
      req.inputFetchStatus = previousInputStatus;
      // A zero saved output status is not written back, so in that case whatever status the
      // include left stays on the response.
      if (previousOutputStatus != 0)
         res.outputFetchStatus = previousOutputStatus;
    
      req.application= req.originalApplication;
      req.originalApplication= previousApplication;
      
      req.popDispatcher(this);
    } 
  }

  /**
   * Discards any buffered output, then hands the request to the target
   * servlet and closes the response afterwards. Runs with OC4J privileges.
   **/
  public void forward(final ServletRequest request, final ServletResponse genericResponse)
    throws ServletException, IOException
  {
    // Same privileged wrapper and exception mapping as include, around unprivileged_forward.
    OC4JPrivilegedAction action = new OC4JPrivilegedAction()
              {
                public Object oc4jRun() throws ServletException, IOException
                {
                  unprivileged_forward(request, genericResponse);
                  return null;
                }
              };
  
    try
    {
      OC4JSecurity.doPrivileged(action);
    }
    catch (ServletException ex)
    {
      throw ex;
    }
    catch (IOException ex)
    {
      throw ex;
    }
    catch (RuntimeException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  private void unprivileged_forward(ServletRequest request, ServletResponse genericResponse)
    throws ServletException, IOException
  {
    HttpServletResponse response;
    
    // Forwarding needs an HTTP response; any other type ends in a ServletException before any
    // state changes.
    try
    {
      response = (HttpServletResponse)genericResponse;
    }
    catch(ClassCastException e)
    {
      throw new ServletException("This resource only accepts HttpServletResponse instances");
    }        

    DorbevelHttpServletRequest  req= request instanceof DorbevelHttpServletRequest ? (DorbevelHttpServletRequest) request : DorbevelHttpServletRequest.getThreadRequest();

    // Marks the dispatch as a forward before the response is touched.
    m_type= TYPE_FORWARD;

    // Unwrap the JAZN response wrapper to reach the underlying response.
    if (response instanceof JAZNServletResponse)
      response = (HttpServletResponse)((HttpServletResponseWrapper)response).getResponse();

    // Responses of the server's own type are handled through their internal fields; any other HTTP
    // response goes through the plain servlet API in the else branch.
    if (response instanceof DorbevelHttpServletResponse)
    {
      DorbevelHttpServletResponse res = (DorbevelHttpServletResponse) response;
      // Records the target URI as the content location; the else branch sets the same value as a
      // Content-Location header.
      res.contentLocation = requestURI;
      
      // Output written before the forward is discarded, together with any print writer already
      // handed out, so only the target's output is sent.
      res.resetBuffer();
      res.resetPrintWriter();
      
      forwardInternal(request, response);
      
      // Flush and close the response streams.
      res.flushBuffer();
      // A writer is closed only if one was obtained, and the raw stream through closeFinally;
      // together with the flush this ends the response after the target returns.
      if (res.getCurrentWriter() != null)
        res.writer.close();
        
      if (res.out != null)
         res.out.closeFinally();
           
      // AJP responses are additionally told to close their buffer.
      if (res instanceof AJPHttpServletResponse)
        ((AJPHttpServletResponse)res).setCloseBuffer(true);
    }
    else
    {
      response.setHeader("Content-Location", requestURI.toString());
      
      // Per the servlet API, resetBuffer throws IllegalStateException on a response that is
      // already committed, and the forward then does not take place.
      response.resetBuffer();
      
      forwardInternal(request, response);
      
      response.flushBuffer();
      // Per the servlet API, getWriter throws IllegalStateException once getOutputStream has been
      // used, so the catch closes the stream instead.
      try
      {
        PrintWriter writer = response.getWriter();
        writer.close();
      }
      catch (IllegalStateException e)
      {
        OutputStream outstream = response.getOutputStream();
        outstream.close();
      }
    }
  }

  /**
   * Unless the dispatcher is named, points the request's URI, servlet path, servlet name, path
   * info, application and query string at the target, then invokes it. The finally restores only
   * the request URI and the context-root flag; the other fields keep the target's values after
   * return.
   */
  void forwardInternal(ServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    ByteString previousRequestURI          = null;
    boolean    previousIsContextRootRemovedInURI = false;

    DorbevelHttpServletRequest  req= request instanceof DorbevelHttpServletRequest ? (DorbevelHttpServletRequest) request : DorbevelHttpServletRequest.getThreadRequest();
    DorbevelHttpServletResponse res= response instanceof DorbevelHttpServletResponse ? (DorbevelHttpServletResponse) response : DorbevelHttpServletResponse.getThreadResponse();
    
    
    // If we are going to a different app, end and drop the current session.
    if (application != req.application)
    {
      // Across applications the current session is ended and dropped, not saved; unlike include,
      // it is not restored afterwards.
      if (req.session != null)
        req.session.endRequest();
        
      req.session= null;
    }

    // Store relevant request stuff.
    previousRequestURI                  = req.requestURI;
    previousIsContextRootRemovedInURI   = req.isContextRootRemovedInURI;

    // The target starts with a zero output status. The saved value comes back only when the target
    // throws ServletException or IOException and the saved value was nonzero.
    byte previousFetchStatus=res.outputFetchStatus;
    res.outputFetchStatus=0;
            
    req.pushDispatcher(this);

    if (!isNamedRequestDispatcher())
    {
      // only set request info if this is not a named dispatcher
      req.requestURI                     = requestURI;
      req.isContextRootRemovedInURI      = false;

      // Normalized before being copied, so the target sees the collapsed servlet path.
      convertServletPath();
      req.servletPath                    = servletPath;
      req.servletName                    = info.getName();

      req.pathInfo                       = pathInfo;
      req.application=application;
      req.queryString                    = queryString;
    }

    // Apply the default content type declared in the application config
    // as soon as we forward, unless a content type has already been set.
    if( (res.contentTypeHeader==null)                      &&
        (res.contentType==null)                            &&
        (application.getConfig().isExplicitDefaultContentType()) )
      res.setContentType( application.getConfig().getDefaultContentType() );

    // Runs after the path fields are set, matching the order used in include.
    if (requestedFile!=null)
      req.localize( requestedFile, fileInformation, true );
    
    // When the application auto-joins sessions, getSession(true) runs before invoke, so the target
    // gets a session even after the one above was dropped.
    try
    {
      // Join the session if needed
      if( application.autoJoinSession ){
        ((HttpServletRequest)request).getSession(true); // try to join
      }
      
      invoke(request,response);

  }
    catch (ServletException e)
    {
      if (previousFetchStatus != 0)
        res.outputFetchStatus= previousFetchStatus;
      
      throw e;
    }
    catch (IOException e)
    {
      if (previousFetchStatus != 0)
        res.outputFetchStatus= previousFetchStatus;
      
      throw e;
    }
    finally
    {
        // Restore request stuff.
      if (previousRequestURI!=null)
      {
        // A null saved URI means the request had none; the target's URI then stays in place.
        req.requestURI                     = previousRequestURI;
      }
      req.isContextRootRemovedInURI      = previousIsContextRootRemovedInURI;
      
      // Balances the push made before the request fields were rewritten.
      req.popDispatcher(this);
    }
  }

  // Private methods -----------------------------------------------------------
  private void invoke(ServletRequest request, ServletResponse response)
    throws IOException,ServletException
  {
    // With DMS enabled and an HTTP request, the start of the servlet request is recorded in the
    // transaction trace before anything else.
    if (ApplicationServer.DMS_GATE && (request instanceof HttpServletRequest))
    {
      DMSConsole cons = ApplicationServer.dmsConsole;
      TransTraceIntf transTrace = cons.getTransTrace();
      transTrace.servletRequestStart(
                        ((HttpServletRequest)request),
                        ((HttpServletResponse)response));
    }
    
    // Checked before any thread state is switched, so the early return below leaves nothing to
    // restore.
    if (info.unavailable)
    {
      long systemTime= System.currentTimeMillis();
      // An unavailableTime of -1 marks a permanent outage and answers 404 on every call; a later
      // time answers 503 with Retry-After. A time already past clears the flag and lets the call
      // through. With unavailableTime 30500 ms ahead, the header is "30".
      if (info.unavailableTime == -1 || info.unavailableTime > systemTime)
      {
        if (info.unavailableTime != -1)
          ((HttpServletResponse)response).setHeader("Retry-After",String.valueOf((info.unavailableTime- systemTime)/1000));
        
        ((HttpServletResponse)response).sendError(info.unavailableTime == -1 ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_SERVICE_UNAVAILABLE,info.unavailableReason);
        return;
      }
      else
      {
        // All three fields are cleared together, returning the servlet to the available state.
        info.unavailable=false;
        info.unavailableReason=null;
        info.unavailableTime=0;
      }
    }
    
    // Requires the calling thread to be an ApplicationServerThread. The previous servlet info and
    // context container are kept and restored in the outer finally.
    ApplicationServerThread thread= (ApplicationServerThread) Thread.currentThread();
    ServletInstanceInfo     previousInfo= thread.servletInfo;
    thread.servletInfo= info;
    
    ContextContainer previousContainer= thread.state.contextContainer;
    thread.state.contextContainer = application;

    
    RuntimeFilterMapping[]      filterMappings=null;
    Filter                      securityFilter=null;
    boolean isDirectRequest = false;
        
    // Ensures requestDestroyed fires only when requestInitialized was sent for this call.
    boolean listenerEventSent= false;
    
    try
    {
      DorbevelHttpServletRequest  dorbevelRequest;
      if (request instanceof DorbevelHttpServletRequest)
        dorbevelRequest= (DorbevelHttpServletRequest) request;
      else
        dorbevelRequest= DorbevelHttpServletRequest.getThreadRequest();
      
      if (DorbevelHttpServletRequest.executeBreakpointMethods)
        DorbevelHttpServletRequest.debugBreakpointMethod();
        
      // With no thread request, isDirectRequest stays false: no listener events, filter mappings
      // only when FILTER_ON_DISPATCHERS is set, and no transaction cleanup.
      if (dorbevelRequest!=null)
        isDirectRequest=dorbevelRequest.isDirectCall();
        
      // Notify the request listeners of direct requests.
      if (application.requestListeners!=null && isDirectRequest)
      { 
        listenerEventSent= true;
        for(int i=0;i<application.requestListeners.length;i++)
          application.requestListeners[i].requestInitialized(new ServletRequestEvent(application,request));
      }

      if (FILTER_ON_DISPATCHERS || isDirectRequest)
      {
        filterMappings=application.filterMappings;
      }
      
      securityFilter=application.securityFilter;
      
      // With neither mappings nor a security filter, control drops straight to the plain service
      // call below.
      if (filterMappings!=null || securityFilter!=null)
      {
        int           appliedFilters=0;
        // Mappings are matched against this dispatcher's target URI, not the URI currently on the
        // request.
        ByteString    requestURI=this.requestURI;
        

        if (request instanceof DorbevelHttpServletRequest)
          dorbevelRequest= (DorbevelHttpServletRequest) request;
        else
          dorbevelRequest= DorbevelHttpServletRequest.getThreadRequest();

        // firstFilter runs first and receives firstChain; each chain link holds one later filter
        // in order, and currentChain is the tail as the list grows.
        Filter                firstFilter=null;
        DorbevelFilterChain   currentChain=null;
        DorbevelFilterChain   firstChain  =null;

        if (securityFilter!=null)
        {
          // Initialize security filter
          if (!application.securityFilterInited)
          {
            Properties            p=application.getConfig().getSecurityFilterProperties();
            DorbevelFilterConfig  config=new DorbevelFilterConfig(application,p,"JAZNFilter",null);
              
            securityFilter.init(config);
            application.securityFilterInited=true;
          }
          
          firstFilter=securityFilter;
        }          
        
        // A null mapping array is treated as empty, so only the security filter, if any, runs.
        int numOfFilterMappings=filterMappings==null?0:filterMappings.length;
        for (int i=0;i<numOfFilterMappings;i++)
        {
          try
          {
            RuntimeFilterMapping  mapping=filterMappings[i];
                        
            // A mapping applies only if every condition it sets holds. For example, start "/app/"
            // with end ".jsp" matches "/app/x.jsp" but not "/other/x.jsp".
            if (!checkFilterDispatcher(mapping,dorbevelRequest))
              continue;
              
            if (mapping.start!=null && !requestURI.startsWith(mapping.start))
              continue;
              
            if (mapping.end!=null && !requestURI.endsWith(mapping.end))
              continue;
              
            if (mapping.servletName!=null && !info.name.equals(mapping.servletName))
              continue;

            // Without a security filter, the first matching mapping becomes firstFilter; every
            // later match becomes a chain link.
            if (firstFilter==null)
            {
              // store filter instance
              firstFilter=mapping.instance;
              
              // handle filter initialization, start with getting the config object              
              if (firstFilter==null)
              {
                // The filter instance is created lazily through the application's filter config,
                // and both are cached on the mapping for later requests.
                mapping.config=application.getFilterConfig(mapping.filter);
                mapping.instance=mapping.config.instance;
                firstFilter=mapping.instance;
              }
  
              // force a reload if filter is not up to date                          
              if (application.development && !mapping.config.isUpToDate())
              {
                // In development mode a stale filter config resets the application and reloads the
                // config and instance before use.
                application.reset();
                mapping.config=application.getFilterConfig(mapping.filter);
                mapping.instance=mapping.config.instance;
                firstFilter=mapping.instance;
              }            
            }
            else
            if (firstChain==null)
            {
              // store second filter instance in filter chain
              
              if (dorbevelRequest.filterChainCacheCount == 0)
                firstChain=currentChain=new DorbevelFilterChain();
              else
                firstChain=currentChain=dorbevelRequest.filterChainCache[--dorbevelRequest.filterChainCacheCount];
              
              // handle filter initialization
              if (mapping.instance==null)
              {
                // Links come from the request's cache by popping the top entry when the count is
                // nonzero, otherwise they are new; the filter on each is resolved the same way as
                // for firstFilter.
                mapping.config=application.getFilterConfig(mapping.filter);
                mapping.instance=mapping.config.instance;

              }
  
              // force a reload if filter is not up to date                          
              if (application.development && !mapping.config.isUpToDate())
              {
                application.reset();
                mapping.config=application.getFilterConfig(mapping.filter);
                mapping.instance=mapping.config.instance;
              }
              
              firstChain.filter=mapping.instance;            
            }
            else
            {
              // store remaining filter instances in filter chain
              
              if (dorbevelRequest.filterChainCacheCount == 0)
                currentChain=currentChain.next=new DorbevelFilterChain();
              else
              {
                // Appends the cached link after the current tail.
                DorbevelFilterChain prevChain=currentChain;
                currentChain=dorbevelRequest.filterChainCache[--dorbevelRequest.filterChainCacheCount];
                prevChain.next=currentChain;
              }
                
                
              // handle filter initialization
              if (mapping.instance==null)
              {
                mapping.config=application.getFilterConfig(mapping.filter);
                mapping.instance=mapping.config.instance;
              }
  
              // force a reload if filter is not up to date                          
              if (application.development && !mapping.config.isUpToDate())
              {
                application.reset();
                mapping.config=application.getFilterConfig(mapping.filter);
                mapping.instance=mapping.config.instance;
              }
              
              currentChain.filter=mapping.instance;            
            }
          }
          catch (InstantiationException e)
          {
            // An instantiation failure in any mapping aborts the whole dispatch as a
            // ServletException carrying the original message.
            throw new ServletException( e.getMessage() );
          }
        }
        
        // firstFilter is null only when there is no security filter and no mapping matched; the
        // plain service call below then handles the request.
        if (firstFilter!=null)
        {
          Servlet  currentServlet;
          
          // Saved here and restored in the finally, so nested dispatches leave the outer
          // post-filter target in place.
          Servlet             previousServlet=dorbevelRequest.currentPostFilterServlet;
          FileRequestDispatcher previousFile =dorbevelRequest.currentPostFilterFile;
          
          // Single-threaded servlets borrow an instance that is released in the finally; all
          // others share info.servlet.
          if (info.singleThreaded)
            currentServlet= info.getInstance();
          else
            currentServlet= info.servlet;
          
          PhaseEventIntf pe = null;
          long token = -1;
  
          try
          {
            dorbevelRequest.currentPostFilterServlet=currentServlet;
            dorbevelRequest.currentPostFilterFile=null;
        
            // Time the filtered service call with a DMS phase sensor.
            if (ApplicationServer.DMS_GATE)
            {
              pe = getServiceMetric();
              token = pe == null ? -1 : pe.start();
            }
          
            if (DorbevelHttpServletRequest.executeBreakpointMethods)
              DorbevelHttpServletRequest.debugBreakpointMethod();
              
            if (currentChain != null)
            {
              // Cached links keep their old next pointers, so the tail is cut explicitly. With a
              // single filter there is no chain, and ResourceFilterChain.INSTANCE is passed
              // instead.
              currentChain.next = null;
              firstFilter.doFilter(request,response,firstChain);
            }
            else
              firstFilter.doFilter(request,response,ResourceFilterChain.INSTANCE);
          }
          catch(AccessControlException ace)
          {
            // Permission failures are rethrown with file paths hidden by
            // convertSecuritySensitiveData.
            throw convertSecuritySensitiveData(ace);
          }
          finally
          {
            if (ApplicationServer.DMS_GATE && pe != null)
            {
              pe.stop(token);
              pe = null;
            }
            
            dorbevelRequest.currentPostFilterServlet=previousServlet;
            dorbevelRequest.currentPostFilterFile=previousFile;
            
            if (info.singleThreaded)
              info.releaseInstance(currentServlet);
              
            // return the chain links to the request's cache
            if (firstChain!=null)
            {
              // Walks from firstChain to currentChain, pushing each link back onto the request's
              // cache. The cache starts at two slots and doubles when full; for example, with
              // count 2 and length 2 it grows to 4 before the third link is stored.
              for (;;)
              {
                if (dorbevelRequest.filterChainCacheCount==0)
                {
                  if (dorbevelRequest.filterChainCache==null)
                    dorbevelRequest.filterChainCache=new DorbevelFilterChain[2];
                  
                  dorbevelRequest.filterChainCache[0]=firstChain;
                  dorbevelRequest.filterChainCacheCount=1;
                }
                else
                {                
                  if (dorbevelRequest.filterChainCacheCount>=dorbevelRequest.filterChainCache.length)
                  {
                    DorbevelFilterChain[] newCache=new DorbevelFilterChain[dorbevelRequest.filterChainCache.length*2];
                    System.arraycopy(dorbevelRequest.filterChainCache,0,newCache,0,dorbevelRequest.filterChainCache.length);
                    dorbevelRequest.filterChainCache=newCache;
                  }
                  
                  dorbevelRequest.filterChainCache[dorbevelRequest.filterChainCacheCount++]=firstChain;
                }
                
                if (firstChain==currentChain)
                  break;
                  
                firstChain=firstChain.next;
              }
            }
          }      
          // Skips the unfiltered service call; the outer finally still restores thread state and
          // fires listeners.
          return;
        }
      }
      
      if (DorbevelHttpServletRequest.executeBreakpointMethods)
        DorbevelHttpServletRequest.debugBreakpointMethod();
        
      // Same instance rules as the filtered path; the DMS branches differ only in timing the call
      // with the service sensor.
      if (info.singleThreaded)
      {
        Servlet instance= info.getInstance();

        if (ApplicationServer.DMS_GATE)
        {
          PhaseEventIntf pe = getServiceMetric();
          long token = pe == null ? -1 : pe.start();
          try
          {
            instance.service(request,response);
          }
          finally
          {
            if (pe != null)
              pe.stop(token);
            info.releaseInstance(instance);
          }
        }
        else
        {
          try
          {
            instance.service(request,response);
          }
          finally
          {
            info.releaseInstance(instance);
          }
        }
     }
      else
      {
        if (ApplicationServer.DMS_GATE)
        {
          PhaseEventIntf pe = getServiceMetric();
          long token = pe == null ? -1 : pe.start();

          try
          {
            info.servlet.service(request,response);
          }
          finally // be sure to collect metric
          {
            if (pe != null)
              pe.stop(token);
          }
        }
        else
        {
          info.servlet.service(request,response);
        }
      }
    }
    catch (UnavailableException e)
    {
      // For example, 30 seconds sets unavailableTime to now plus 30000 ms and sends Retry-After
      // 30, so calls within that window get a 503 without reaching the servlet.
      int seconds;
      
      seconds= e.getUnavailableSeconds();
      
      // A temporary outage of unknown length (seconds -1) leaves the servlet state unchanged, so
      // the servlet is called again next time, but the error below is still sent.
      if( seconds>0 )
      {
        info.unavailableTime=System.currentTimeMillis() +seconds*1000;
        info.unavailableReason=e.getLocalizedMessage();

        info.unavailable=true;
        ((HttpServletResponse)response).setIntHeader("Retry-After", seconds);
      }
      else
      if( e.isPermanent() )
      {
        info.unavailableReason=e.getLocalizedMessage();
        info.unavailable=true;
        info.unavailableTime=-1;
      }

      try
      {
        // if this is permanent then that means the servlet is totally unavailable
        // if this is temporary then that means the servlet is not available yet
        int httpErrCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE; 
        
        // A permanent outage answers 404, any other 503, using the reason stored above, which may
        // be null for a temporary outage of unknown length.
        if(e.isPermanent())
           httpErrCode = HttpServletResponse.SC_NOT_FOUND; 
        
        ((HttpServletResponse)response).sendError(httpErrCode, info.unavailableReason);
      }
      catch(ClassCastException cce)
      {
          // Only a ClassCastException from a response that is not HTTP is caught; it is logged at
          // FINEST, not rethrown.
          m_traceLogger.log(Level.FINEST, (new StringBuffer("Exception: ")).append(cce.getMessage()).toString(), cce);
      }
    }
    catch (Throwable t)
    {
      if (request instanceof DorbevelHttpServletRequest)
      {
        // Gives an attached debugger a place to break.
        if (DorbevelHttpServletRequest.executeBreakpointMethods)
          DorbevelHttpServletRequest.debugBreakpointMethod();
      }
 
      // ServletException and IOException propagate unchanged; anything else, including runtime
      // exceptions and errors, is wrapped with the original as cause.
      if (t instanceof ServletException)
        throw (ServletException) t;
      else
      if (t instanceof IOException)
        throw (IOException) t;
      else
        throw new ServletException( "Error in servlet", t );
    }
    finally
    {
      // Restored on every exit, so the thread again reflects the outer servlet and context after
      // nested dispatches.
      thread.servletInfo= previousInfo;
      thread.state.contextContainer= previousContainer;

      // Each requestInitialized sent earlier is matched by requestDestroyed with a new event for
      // the same request.
      if (listenerEventSent)
      {
        for(int i=0;i<application.requestListeners.length;i++)
          application.requestListeners[i].requestDestroyed(new ServletRequestEvent(application,request));
      }
    
      // Only direct requests roll back an open transaction; included or forwarded calls leave it
      // to the enclosing direct call.
      if (isDirectRequest)
        closeOpenTransactionFromServlet();
    }
  }

  public String toString()
  {
    return "Servlet: "+info.name;
  }
  
  public HttpApplication getApplication()
  {
    return application;
  }
  
  public void setApplication(HttpApplication application)
  {
    if (application==null) throw new NullPointerException( "application was null" );
    this.application= application;
  }
  
  // Hides file system paths in file permission failures.
  AccessControlException convertSecuritySensitiveData(final AccessControlException ace)
  {
      // Failures that are not FilePermission failures are returned unchanged.
      AccessControlException converted = ace;
      
      if(ace.getPermission() instanceof java.io.FilePermission)
      {          
          FilePermission filePermission = (FilePermission)ace.getPermission();
          
          // Rebuilds the permission with the shortened name and wraps the original exception as
          // cause, so the message no longer shows the full path.
          SensitiveDataHidden.FilePermission convertedFilePerm =
              new SensitiveDataHidden.FilePermission(
                            convertSecuritySensitiveFileName(filePermission.getName()),
                            filePermission);
          converted = new SensitiveDataHidden.AccessControlException(
                                createSecuritySensitiveMessage(convertedFilePerm),
                                convertedFilePerm,
                                ace);
      }
      
      return converted;
  }

  // Makes the file name relative to the context path, or strips its directory.
  String convertSecuritySensitiveFileName(final String fileName)
  {
      // A null name stays null, so the caller builds the permission with a null name.
      if(null == fileName)
      {
          return null;
      }
      
      String returnFileName = fileName;
  
      String contextPath = null == getContextPath() ? null : getContextPath().toString();
      
      // Inside the context path the name becomes relative, so "/a/b/c.txt" with context path "/a/"
      // gives "./b/c.txt"; outside it only the last segment remains, "c.txt".
      if(null != contextPath && fileName.startsWith(contextPath))
      {
          contextPath = fileName.substring(contextPath.length());
          
          returnFileName = new StringBuffer("./").append(contextPath).toString();
      }
      else
      {
          File file = new File(fileName);
          
          returnFileName = file.getName();
      }

      return returnFileName;
  }

  
  /**
   * Mirrors the standard access-denied message format, filled with the shortened name and the
   * original actions.
   */
  String createSecuritySensitiveMessage(
                final SensitiveDataHidden.FilePermission convertedFilePerm)
  {
      return new StringBuffer("access denied (java.io.FilePermission ")
        .append(convertedFilePerm.getName())
        .append(' ')
        .append(convertedFilePerm.getActions())
        .append(')')
        .toString();
  }

  public PhaseEventIntf getServiceMetric()
  {
    // Created on first use and cached on the servlet info, so later calls reuse it. If creation
    // fails, the error is logged and null is returned; the callers then time nothing.
    if (info.servicePhase==null)
    {
      try
      {
        info.servicePhase= ApplicationServer.phaseEventFactory().create(getNoun(),"service","servlet_metric");
        info.servicePhase.deriveMetric(511);
      }
      catch (Exception e)
      {
        getApplication().log("Unable to create phase sensor",e);
      }
  
    }
    
    return info.servicePhase;
  }
  
  /**
   * Lazily creates this servlet's DMS noun under the application's servlets noun, named after the
   * servlet and cached on info. Creation failures are logged and null is returned, which
   * getServiceMetric passes on to the factory.
   */
  private NounIntf getNoun()
  {
    if( info.servletNoun==null )
    {
      try
      {
        if( info.servletNoun==null )
        {
          NounIntf parentNoun;
          parentNoun= getApplication().getServletsNoun();
          
          info.servletNoun= ApplicationServer.nounFactory().create(parentNoun,info.name.toString(),"oc4j_servlet");
        }
      }
      catch (Exception e)
      {
        getApplication().log("Unable to create servlet noun",e);
      }
    }

    return info.servletNoun;
  }
  
  /**
   * An error-dispatch attribute takes priority, then form authentication. Otherwise a mapping
   * applies when one of its dispatch types matches how the request arrived; for example, a
   * forwarded request does not run a REQUEST-only mapping.
   */
  public static boolean checkFilterDispatcher(RuntimeFilterMapping mapping,
                                               DorbevelHttpServletRequest request)
  {
    // Allows error filters to intercept the flow.

    if (request.getAttribute("javax.servlet.error.status_code")!=null)
    {
      return mapping.doesDispatchError();
    }
 
    request.isPerformingFormAuth();
    if (request.isPerformingFormAuth())
    {
      return mapping.doesDispatcherFormAuth();
    }
    else
    {
      return  (mapping.doesDispatchRequest() && request.isDirectCall()) ||
              (mapping.doesDispatchForward() && request.isForwarded()) ||
              (mapping.doesDispatchInclude() && request.isIncluded());
    }
  }

    /**
     * Normalizes on first call, so callers always get the collapsed path.
     */
    public ByteString getServletPath()
    {
        // Convert servletPath only when needed.
        convertServletPath();
        
        return servletPath;
    }
  
    /**
     * Clears all per-target state so the dispatcher can be reused; resetting servletPathChecked
     * forces normalization of the next path.
     */
    public void reset()
    {
        super.reset();
        
        info                = null;
        servletPath         = null;
        servletPathChecked  = false;
        fileInformation     = null;
        requestedFile       = null;
    }
    protected static ServletRequestDispatcher getDispatcher(HttpApplication app)
    {
        return getDispatcher(app, false);
    }
    

    /**
     * Each call builds a new dispatcher; nothing is pooled here.
     */
    protected static ServletRequestDispatcher getDispatcher(HttpApplication app, boolean isNamedDispatcher)
    {
        return new ServletRequestDispatcher(app, isNamedDispatcher);
    }
    /**
     * A SystemException while reading the transaction counts as no transaction. Otherwise the
     * servlet name is logged, the transaction is rolled back and the outcome logged; any rollback
     * failure is logged and swallowed so the request still completes.
     */
    void closeOpenTransactionFromServlet()
    {
        Transaction transaction = null;
        try {
            transaction = m_tm.getTransaction();
        } catch (SystemException e) {}
        if (transaction == null)
            return;
        try
        {
            application.log((new StringBuffer("Servlet has not completed its transaction: ")).append(info.getName()).toString());
            m_tm.rollback();
            application.log("Transaction rolled back by system");
        }
        catch(Throwable t)
        {
            if(application != null)
                application.log("Error rolling back transaction by system", t);
        }
    }

    // Collapses "//", "/./" and "/../" sequences of the servlet path in place.
    private void convertServletPath() {
      // Direct dispatches keep the path as given, and the flag makes normalization run at most
      // once per target.
      if (m_type == TYPE_DIRECT || this.servletPathChecked) return;
      int i = 0;
      int j = 0;
      int location;
      // Rewrites the path's byte array in place: i reads, j writes, and length tracks the
      // resulting size. For example, "/a//b": at i=2 the doubled slash is skipped, length drops
      // from 5 to 4, and the rest shifts left to give "/a/b".
      byte[] servletPathByteArray = servletPath.getBytes();
      int length = servletPathByteArray.length;
      boolean remove = false;
      while (i < servletPath.length) {
        byte current = servletPathByteArray[i];
        servletPathByteArray[j] = current;
        remove = false;
        if (current == 0x2f)
        {
          if (i + 1 < servletPath.length && servletPathByteArray[i+1] == 0x2f)
          {
            // //
            remove = true;
            length -= 1;
            i += 1;
          }
          else if ( i + 2 < servletPath.length && servletPathByteArray[i+1] == 0x2e && servletPathByteArray[i+2] == 0x2f )
          {
            // /./
            remove = true;
            length -= 2;
            i += 2;
          }
          else if ( i + 3 < servletPath.length && servletPathByteArray[i+1] == 0x2e && servletPathByteArray[i+2] == 0x2e && servletPathByteArray[i+3] == 0x2f)
          {
            // /../
            i += 3;
            // Searches back from j for the previous slash. With "/a/../b", location is 0, length
            // drops by (2-0)+3 to 2, and j returns to 0, so the result is "/b".
            location = 0;
            if (j > 0)
            {
              for (location = j -1; location >= 0; location-- )
              {
                if ( servletPathByteArray[location] == 0x2f )
                { 
                  break;
                }
              }
            }
            // When no earlier slash is found and j is nonzero, the write index jumps to the read
            // index and nothing is removed.
            if (location < 0 && j != 0)
            {
              j = i;
            }
            else
            { 
              length -= (j - location) + 3;
              j = location;
              remove = true;
            }
          }
        }
        if (!remove ){ i++; j++; }
      }
      // The ByteString fields are replaced only when bytes were dropped; an unchanged path keeps
      // its original data and offset.
      if (servletPath.length > length)
      {
        servletPath.data = servletPathByteArray;
        servletPath.length = length;
        servletPath.offset = 0;
      }
      servletPathChecked = true;
    }
}
