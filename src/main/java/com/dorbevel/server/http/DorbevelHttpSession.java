/*
 * Keeps one user's session state for a web application: its attributes, its creation and
 * last-access times and its idle timeout. The application creates it with a random id and its
 * session timeout and stores it in its session table. Each request that used it calls endRequest,
 * and the application's getSession checks isExpired and drops stale ones. invalidate marks it
 * dead, takes it out of the table and clears its attributes, after which most accessors throw
 * IllegalStateException.
 */
package com.dorbevel.server.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * A session of a web application, kept in the application's session table under its id until it
 * is invalidated or has been idle longer than its max inactive interval.
 */
class DorbevelHttpSession implements HttpSession
{
  HttpApplication application;
  String          id;
  long            creationTime= System.currentTimeMillis();
  /**
   * Starts at the creation time, so a session that is never used again is measured from when it
   * was made.
   */
  long            lastAccessedTime= creationTime;
  /**
   * In seconds; zero or a negative value means the session never expires from idleness.
   */
  int             maxInactiveInterval;
  boolean         isNew= true;
  boolean         valid= true;
  HashMap         attributes= new HashMap();

  DorbevelHttpSession(HttpApplication application, String id, int maxInactiveInterval)
  {
    this.application= application;
    this.id= id;
    this.maxInactiveInterval= maxInactiveInterval;
  }

  /**
   * Called when a request that used the session ends: the session is no longer new and was last
   * accessed now.
   */
  void endRequest()
  {
    // Clearing isNew only at the end of the first request keeps isNew() true for every call made
    // during that request.
    isNew= false;
    lastAccessedTime= System.currentTimeMillis();
  }

  boolean isExpired(long now)
  {
    // The seconds are multiplied as a long to keep large values from overflowing; with 1800 the
    // session expires once more than 1,800,000 ms pass since the last access.
    return !valid || (maxInactiveInterval > 0 && now - lastAccessedTime > maxInactiveInterval * 1000L);
  }

  private void checkValid()
  {
    if (!valid)
      throw new IllegalStateException("Session was invalidated");
  }

  public long getCreationTime()
  {
    checkValid();
    return creationTime;
  }

  public String getId()
  {
    return id;
  }

  public long getLastAccessedTime()
  {
    return lastAccessedTime;
  }

  public ServletContext getServletContext()
  {
    return application;
  }

  public void setMaxInactiveInterval(int interval)
  {
    maxInactiveInterval= interval;
  }

  public int getMaxInactiveInterval()
  {
    return maxInactiveInterval;
  }

  /**
   * @deprecated
   */
  public HttpSessionContext getSessionContext()
  {
    return null;
  }

  public synchronized Object getAttribute(String name)
  {
    checkValid();
    return attributes.get(name);
  }

  /**
   * @deprecated
   */
  public Object getValue(String name)
  {
    return getAttribute(name);
  }

  public synchronized Enumeration getAttributeNames()
  {
    checkValid();
    // The enumeration walks a copy of the keys, so later setAttribute or removeAttribute calls do
    // not affect it.
    return Collections.enumeration(new ArrayList(attributes.keySet()));
  }

  /**
   * @deprecated
   */
  public String[] getValueNames()
  {
    checkValid();
    return (String[]) attributes.keySet().toArray(new String[0]);
  }

  public synchronized void setAttribute(String name, Object value)
  {
    checkValid();
    // A null value removes the name, so getAttribute afterwards returns null just as for a name
    // never set.
    if (value == null)
      attributes.remove(name);
    else
      attributes.put(name, value);
  }

  /**
   * @deprecated
   */
  public void putValue(String name, Object value)
  {
    setAttribute(name, value);
  }

  public synchronized void removeAttribute(String name)
  {
    checkValid();
    attributes.remove(name);
  }

  /**
   * @deprecated
   */
  public void removeValue(String name)
  {
    removeAttribute(name);
  }

  public void invalidate()
  {
    // A second invalidate throws, because valid is already false.
    checkValid();
    valid= false;
    application.removeSession(id);
    attributes.clear();
  }

  public boolean isNew()
  {
    checkValid();
    return isNew;
  }
}
