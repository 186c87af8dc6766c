package com.dorbevel.server.ejb;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the live entries of an ORCollection: plain values, and the newValue of wrappers; removed
 * wrappers are skipped. remove() removes the last returned entry through the collection's
 * remove(int).
 */
public class ORCollectionIterator implements Iterator
{
  private ORCollection collection;
  private int next = -1;
  private int current = -1;

  public ORCollectionIterator(ORCollection collection)
  {
    this.collection = collection;
    next = findLive(0);
  }

  private int findLive(int from)
  {
    Object[] objects = collection.objects;
    for (int i = from; i < objects.length; i++)
    {
      if (!(objects[i] instanceof ChangedValue) || ((ChangedValue) objects[i]).newValue != null)
        return i;
    }
    return -1;
  }

  public boolean hasNext()
  {
    return next != -1;
  }

  public Object next()
  {
    if (next == -1)
      throw new NoSuchElementException();
    current = next;
    next = findLive(current + 1);
    Object value = collection.objects[current];
    return value instanceof ChangedValue ? ((ChangedValue) value).newValue : value;
  }

  public void remove()
  {
    if (current == -1)
      throw new IllegalStateException();
    collection.remove(current);
    current = -1;
  }
}
