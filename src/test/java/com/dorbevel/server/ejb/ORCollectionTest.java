package com.dorbevel.server.ejb;

import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class ORCollectionTest
{
  /** A CMR collection as generated CMP code would subclass it: loads what the database holds. */
  static class Orders extends ORCollection
  {
    Object[] stored;
    List removed = new ArrayList();
    List initialized = new ArrayList();
    int scopeChecks;

    Orders(Object[] stored, boolean sqlExecuted, boolean selectBeforeInsert)
    {
      this.stored = stored;
      EntityBeanDescriptor descriptor = new EntityBeanDescriptor(null);
      descriptor.setSelectBeforeInsert(selectBeforeInsert);
      context = new DorbevelEntityContext(new EntityEJBHome(descriptor));
      context.setSqlExecuted(sqlExecuted);
    }

    public Object[] getObjects() { return stored.clone(); }
    public void checkScope() { scopeChecks++; }
    public boolean isImmutable() { return false; }
    public void persist(DataSourceConnection connection) { throw new UnsupportedOperationException(); }
    public void deleteEntries(DataSourceConnection connection) { throw new UnsupportedOperationException(); }
    public void notifyRemovedObject(Object object) { removed.add(object); }
    public void initializeObject(Object object) { initialized.add(object); }
    Object[] entries() { return objects; }
  }

  static EntityEJBObject order(int id)
  {
    return new EntityEJBObject(Integer.valueOf(id));
  }

  static List list(Iterator i)
  {
    List result = new ArrayList();
    while (i.hasNext())
      result.add(i.next());
    return result;
  }

  @Test
  public void addRemoveContainsAndIterateAsTheCommentsSay()
  {
    EntityEJBObject a = order(1), b = order(2), c = order(3);
    Orders orders = new Orders(new Object[] { a, b }, true, true);
    orders.setToLoaded();
    assertEquals(2, orders.size());

    // Scoped add: wrapped as new, validated through notifyAddedObject, marked dirty.
    assertTrue(orders.add(c));
    assertTrue(orders.isDirty());
    assertEquals(Arrays.asList(new Object[] { c }), orders.initialized);
    ChangedValue cv = (ChangedValue) orders.entries()[2];
    assertNull(cv.oldValue);
    assertSame(c, cv.newValue);
    assertEquals(3, orders.size());

    // contains and remove match another object of the same primary key.
    assertTrue(orders.contains(order(2)));
    assertTrue(orders.remove(order(2)));
    assertFalse(orders.contains(b));
    assertEquals(2, orders.size());
    assertEquals(1, orders.removed.size());
    assertFalse(orders.remove(order(9)));

    // The iterator skips removed entries, checks the scope, and removes through remove(int).
    Iterator i = orders.iterator();
    assertEquals(1, orders.scopeChecks);
    assertSame(a, i.next());
    i.remove();
    assertEquals(Arrays.asList(new Object[] { c }), list(i));
    assertEquals(1, orders.size());
    assertEquals(2, orders.removed.size());

    // clear removes the rest once; a second clear counts nothing twice.
    orders.clear();
    orders.clear();
    assertEquals(0, orders.size());
    assertEquals(3, orders.removed.size());
    assertEquals(new ArrayList(), orders.getReplacement());

    try
    {
      orders.add(null);
      fail("null added");
    }
    catch (IllegalArgumentException e)
    {
      assertTrue(e.getMessage().startsWith("Illegal adding of null"));
    }
  }

  @Test
  public void duplicatesRejectedOnlyWhilePopulationIsRequired()
  {
    EntityEJBObject a = order(1);
    // SQL has run and the collection is not loaded: population is required, the duplicate refused.
    Orders loading = new Orders(new Object[] { a }, true, true);
    assertFalse(loading.add(order(1)));
    // A new bean (no SQL) whose descriptor skips select-before-insert: the equal entry is appended.
    Orders fresh = new Orders(new Object[] { a }, false, false);
    assertEquals(1, fresh.size());
    assertTrue(fresh.add(order(1)));
    assertEquals(2, fresh.size());
    // Loaded: no longer required either.
    loading.setToLoaded();
    assertTrue(loading.add(order(1)));
  }

  @Test
  public void clearRemovedKeepsLiveEntriesAndUpdateManyToManyLeavesItClean()
  {
    EntityEJBObject a = order(1), x = order(2), b = order(3), y = order(4);
    Orders orders = new Orders(new Object[] { a, x, b }, true, true);
    orders.setToLoaded();
    orders.remove(x);
    orders.add(y);
    orders.clearRemoved();
    // [a, X, b, Y] with X removed and Y added gives [a, y, b].
    assertEquals(Arrays.asList(new Object[] { a, y, b }), Arrays.asList(orders.entries()));
    assertEquals(3, orders.size());

    // The other side's changes: appended or spliced out without marking this side dirty.
    Orders other = new Orders(new Object[] { a, b }, true, true);
    other.setToLoaded();
    other.updateManyToMany(y, true);
    assertEquals(Arrays.asList(new Object[] { a, b, y }), Arrays.asList(other.entries()));
    other.updateManyToMany(order(1), false);
    assertEquals(Arrays.asList(new Object[] { b, y }), Arrays.asList(other.entries()));
    assertFalse(other.isDirty());
    assertEquals(2, other.size());
  }
}
