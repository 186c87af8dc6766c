package oracle.oc4j.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map in access order with a maximum size: putting one entry more than the maximum removes the
 * least recently used entry; a dropped value that is a Listener is told so. A maximum of 0 or less
 * means no limit.
 */
public class LRUMap extends LinkedHashMap
{
  private int maxSize;

  public LRUMap()
  {
    super(16, 0.75f, true);
  }

  public void setMaxSize(int maxSize)
  {
    this.maxSize = maxSize;
  }

  protected boolean removeEldestEntry(Map.Entry eldest)
  {
    if (maxSize > 0 && size() > maxSize)
    {
      remove(eldest.getKey());
      if (eldest.getValue() instanceof Listener)
        ((Listener)eldest.getValue()).removedFromLRUMap();
    }
    return false;
  }

  /**
   * A value that must know when it is dropped for exceeding the maximum size.
   */
  public interface Listener
  {
    void removedFromLRUMap();
  }
}
