/*
 * Keeps a relationship collection as an array whose changes are tracked in place instead of
 * applied. A removal wraps the entry as a ChangedValue with a null new value and raises deleted;
 * an addition appends a ChangedValue with a null old value; dirty records that the set needs
 * persisting. The array is filled lazily from the subclass's getObjects, and objects added before
 * it exists are queued in added. Subclasses also supply persist, deleteEntries, checkScope and
 * isImmutable, and clearRemoved later folds the tracked changes back into plain elements.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.sql.SQLException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class ORCollection
  extends AbstractCollection
  implements CMRCollectionField
{
  public DorbevelEntityContext context;
  public Object primaryKey;
  /**
   * Null until first filled; each slot holds a plain element or a ChangedValue, and a ChangedValue
   * whose newValue is null counts as removed.
   */
  protected Object[] objects;
  /**
   * Objects added while objects is still null, kept apart so that adding need not force a load.
   */
  protected Object[] added;
  /**
   * Removed entries still occupying slots in objects; size subtracts this count and clearRemoved
   * resets it to zero.
   */
  protected int deleted;
  protected boolean dirty;
  protected boolean loaded;
    
  public abstract Object[] getObjects();
  public abstract void checkScope();
  public abstract boolean isImmutable();
  public abstract void persist(DataSourceConnection connection) throws SQLException;
  public abstract void deleteEntries(DataSourceConnection connection) throws SQLException;

  /**
   * The copy is built through iterator, so taking a replacement also runs checkScope and marks a
   * mutable collection dirty.
   */
  public Object getReplacement()
  {
    return new ArrayList(this);
  }

  public Object getPrimaryKey()
  {
    return primaryKey;
  }

  public void clear()
  {
    clear(true);
  }

  public void clear(boolean sendRemove)
  {
    // Reloads first when the array is absent or isPopulationRequired reports it is needed, so
    // entries not yet read are also marked removed.
    if (objects == null || isPopulationRequired())
      objects = getObjects();

    for (int i = 0; i < objects.length; i++)
    {
      // Slots already removed (newValue null) are skipped so deleted is not counted twice; a
      // pending addition is cancelled by nulling its newValue.
      if (objects[i] instanceof ChangedValue)
      {
        ChangedValue cv = (ChangedValue) objects[i];
        if (cv.newValue != null)
        {
          if (sendRemove)
            notifyRemovedObject(cv.newValue);
          cv.newValue = null;
          deleted++;
        }
      }
      else
      {
        if (sendRemove)
          notifyRemovedObject(objects[i]);
        objects[i] = new ChangedValue(objects[i], null);
        deleted++;
      }
    }
    dirty = true;
  }

  public int size()
  {
    if (objects == null)
      objects = getObjects();

    // Example: four slots with one removed gives 3; entries queued in added are not part of this
    // count.
    return objects.length - deleted;
  }

  public Iterator iterator()
  {
    checkScope();

    if (objects == null)
      objects = getObjects();

    // Any call marks a mutable collection dirty, even when the caller only reads.
    if (!isImmutable())
      dirty = true;

    return new ORCollectionIterator(this);
  }

  /**
   * Index i addresses the raw array with removed slots included, so objects must already be
   * loaded; this form always sends the removal notification.
   */
  public void remove(int i)
  {
    dirty = true;

    if (objects[i] instanceof ChangedValue)
    {
      if (((ChangedValue) objects[i]).newValue != null)
      {
        notifyRemovedObject(((ChangedValue) objects[i]).newValue);
        deleted++;
        ((ChangedValue) objects[i]).newValue = null;
      }
    }
    else
    {
      notifyRemovedObject(objects[i]);
      objects[i] = new ChangedValue(objects[i], null);
      deleted++;
    }
  }

  public boolean remove(Object object)
  {
    return remove(object, true, true);
  }

  public boolean remove(Object object, boolean changeScope, boolean sendRemove)
  {
    if (objects == null || isPopulationRequired())
      objects = getObjects();

    // With changeScope the match stays in place as a removed ChangedValue so it can be persisted;
    // without it the slot is cut out of the array and neither deleted nor dirty changes, as
    // updateManyToMany uses it.
    if (changeScope)
    {
      for (int i = 0; i < objects.length; i++)
      {
        Object next = objects[i];
        if (next instanceof ChangedValue)
        {
          ChangedValue cv = (ChangedValue) next;

          if (cv.newValue != null)
          {
            if (object == cv.newValue || object.equals(cv.newValue) || ((EntityEJBObject) object).hasSamePrimaryKey(cv.newValue))
            {
              if (sendRemove)
                notifyRemovedObject(object);
              cv.newValue = null;
              deleted++;
              dirty = true;
              return true;
            }
          }
        }
        else
        {
          if (object == next || object.equals(next) || ((EntityEJBObject) object).hasSamePrimaryKey(next))
          {
            if (sendRemove)
              notifyRemovedObject(object);
            objects[i] = new ChangedValue(next, null);
            deleted++;
            dirty = true;
            return true;
          }
        }
      }
    }
    else
    {
      // Drop the entry from the array entirely, without marking a change
      for (int i = 0; i < objects.length; i++)
      {
        Object next = objects[i];
        if (next instanceof ChangedValue)
        {
          ChangedValue cv = (ChangedValue) next;

          if (cv.newValue != null)
          {
            if (object == cv.newValue || object.equals(cv.newValue) ||
                ((EntityEJBObject) cv.newValue).hasSamePrimaryKey(object))
            {
              // Example: a match at index 1 in [a, b, c] copies a, then c, giving [a, c].
              Object[] remaining = new Object[objects.length - 1];

              System.arraycopy(objects, 0, remaining, 0, i);
              System.arraycopy(objects, i + 1, remaining, i, objects.length - (i + 1));
              objects = remaining;
              return true;
            }
          }
        }
        else
        {
          if (object == next || object.equals(next) || ((EntityEJBObject) object).hasSamePrimaryKey(next))
          {
            Object[] remaining = new Object[objects.length - 1];

            System.arraycopy(objects, 0, remaining, 0, i);
            System.arraycopy(objects, i + 1, remaining, i, objects.length - (i + 1));
            objects = remaining;
            return true;
          }
        }
      }
    }
    return false;
  }

  public boolean isLoaded()
  {
    return loaded;
  }

  public void setToLoaded()
  {
    loaded = true;
  }

  public boolean add(Object object, boolean changeScope, boolean validate)
  {
    if (object == null)
      throw new IllegalArgumentException("Illegal adding of null to a collection cmr-field, see the EJB specification 10.3.8");

    // Collection not loaded yet: queue the object without loading it
    if (objects == null && (!changeScope && !validate))
    {
      // changeScope is false on this path, so the raw object is queued rather than a ChangedValue.
      if (added == null)
      {
        added = new Object[]{changeScope ? new ChangedValue(null, object) : object};
      }
      else
      {
        Object[] oldAdded = added;
        added = new Object[oldAdded.length + 1];
        System.arraycopy(oldAdded, 0, added, 0, oldAdded.length);
        added[oldAdded.length] = changeScope ? new ChangedValue(null, object) : object;
      }
      return true;
    }

    // A duplicate is rejected only when loading is required; contains then fills objects, so the
    // append below goes into the array.
    if (isPopulationRequired() && contains(object))
    {
      return false;
    }

    if (validate)
      notifyAddedObject(object);

    // With changeScope and no array yet, the object falls through to added. Example: add(x) on an
    // unloaded collection whose population is not required notifies x, sets dirty and queues
    // ChangedValue(null, x) in added.
    if (!changeScope && objects == null)
      objects = getObjects();

    if (changeScope)
      dirty = true;

    if (objects != null)
    {
      Object[] oldObjects = objects;
      objects = new Object[oldObjects.length + 1];
      System.arraycopy(oldObjects, 0, objects, 0, oldObjects.length);
      objects[oldObjects.length] = changeScope ? new ChangedValue(null, object) : object;
      return true;
    }
    else
    {
      if (added == null)
      {
        added = new Object[]{changeScope ? new ChangedValue(null, object) : object};
      }
      else
      {
        Object[] oldAdded = added;
        added = new Object[oldAdded.length + 1];
        System.arraycopy(oldAdded, 0, added, 0, oldAdded.length);
        added[oldAdded.length] = changeScope ? new ChangedValue(null, object) : object;
      }
      return true;
    }
  }

  public boolean add(Object object)
  {
    return add(object, true, true);
  }

  public boolean contains(Object object)
  {
    if (object == null)
      return false;

    if (objects == null)
      objects = getObjects();

    return contains(objects, object);
  }

  /**
   * A match is the same reference, an equal object or one with the same primary key; the cast
   * means object must be an EntityEJBObject whenever the first two tests fail.
   */
  protected boolean contains(Object[] trustedObjects, Object object)
  {
    if (trustedObjects == null)
      return false;

    for (int i = 0; i < trustedObjects.length; i++)
    {
      Object next = trustedObjects[i];
      if (next instanceof ChangedValue)
      {
        ChangedValue cv = (ChangedValue) next;

        if (cv.newValue != null)
        {
          if (object == cv.newValue || object.equals(cv.newValue) || ((EntityEJBObject) object).hasSamePrimaryKey(cv.newValue))
            return true;
        }
      }
      else
      {
        if (object == next || object.equals(next) || ((EntityEJBObject) object).hasSamePrimaryKey(next))
          return true;
      }
    }

    return false;
  }

  /**
   * changeScope is false here, so the array changes without dirty or deleted being touched, while
   * the add and remove hooks still run.
   */
  public void updateManyToMany(Object object, boolean added)
  {
    if (added)
      add(object, false, true);
    else
      remove(object, false, true);
  }

  /**
   * The argument is ignored; the whole collection is marked dirty.
   */
  public void __setDirty(Object object)
  {
    dirty = true;
  }

  public boolean isDirty()
  {
    return dirty;
  }

  /**
   * objects must be loaded; afterwards every slot holds a plain element.
   */
  public void clearRemoved()
  {
    // Replace removed entries with the last live ones, then truncate
    int len = objects.length;
    // Removed entries are swapped out, so order is not kept, and i is stepped back so the moved
    // entry is tested too. For [a, X, b, Y] with X removed and Y added, the result is [a, y, b]:
    // added entries stay as their new value.
    for (int i = 0; i < len; i++)
    {
      if (objects[i] instanceof ChangedValue && ((ChangedValue)objects[i]).newValue != null)
        objects[i] = ((ChangedValue)objects[i]).newValue;
      else if (objects[i] instanceof ChangedValue)
      {
        objects[i] = objects[--len];
        i--;
      }
      
    }
    if (len != objects.length)
    {
      Object[] truncated = new Object[len];
      System.arraycopy(objects, 0, truncated, 0, len);
      objects = truncated;
    }

    // Removed slots are gone now, so size again equals the array length.
    deleted = 0;
  }

  public void notifyRemovedObject(Object object) {}
  /**
   * Every add with validate true passes through here, so a subclass overriding initializeObject
   * sees each validated addition.
   */
  public void notifyAddedObject(Object object)
  {
    initializeObject(object);
  }

  public void initializeObject(Object object) {}

  public void __clearDirty() {}

  public void __setDirty()
  {
    this.dirty = true;
  }

  public DorbevelEntityContext __getContext()
  {
    return context;
  }

  private boolean isPopulationRequired()
  {
    try
    {
       // No load is needed before any SQL has run unless the bean descriptor asks for
       // select-before-insert; otherwise one is needed until the collection is marked loaded. Any
       // failure, such as a null context, is treated as needing a load.
       if (!context.isSqlExecuted() && !((EntityBeanDescriptor) context.getHome().getBeanDescriptor()).getSelectBeforeInsert())
         return false;
       else if (!isLoaded())
         return true;

       return false;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      
      return true;
    }
  }

  protected void setLoaded(boolean loaded)
  {
    this.loaded = loaded;
  }
}
