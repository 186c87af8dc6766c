package com.dorbevel.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Allowed client addresses per protocol ("ormi", "subject-propagation", ...). Each protocol holds
 * a list of regions, a region being a host name or address, optionally with a prefix length
 * ("10.0.0.0/8"), or "*" for all. A protocol that has no regions in the set is not restricted;
 * one that has regions allows only addresses inside one of them.
 */
public class AccessRegionSet
{
  private Map regionsByProtocol = new HashMap();

  /**
   * Adds the comma or blank separated regions of the text to the protocol.
   */
  public void addRegions(String protocol, String regions)
    throws UnknownHostException
  {
    List list = (List)regionsByProtocol.get(protocol);
    if (list == null)
    {
      list = new ArrayList();
      regionsByProtocol.put(protocol, list);
    }
    StringTokenizer tokens = new StringTokenizer(regions, ", \t");
    while (tokens.hasMoreTokens())
    {
      list.add(new Region(tokens.nextToken()));
    }
  }

  public boolean allow(String protocol, InetAddress address)
  {
    List list = (List)regionsByProtocol.get(protocol);
    if (list == null)
      return true;
    if (address == null)
      return false;
    for (int i = 0; i < list.size(); i++)
    {
      if (((Region)list.get(i)).contains(address))
        return true;
    }
    return false;
  }

  static class Region
  {
    private byte[] network;
    private int prefix;

    Region(String text) throws UnknownHostException
    {
      if (text.equals("*"))
      {
        prefix = 0;
        return;
      }
      int slash = text.indexOf('/');
      String host = slash < 0 ? text : text.substring(0, slash);
      network = InetAddress.getByName(host).getAddress();
      prefix = slash < 0 ? network.length * 8 : Integer.parseInt(text.substring(slash + 1));
    }

    boolean contains(InetAddress address)
    {
      if (network == null)
        return true;
      byte[] bytes = address.getAddress();
      if (bytes.length != network.length)
        return false;
      for (int bit = 0; bit < prefix; bit++)
      {
        int mask = 0x80 >> (bit % 8);
        if ((bytes[bit / 8] & mask) != (network[bit / 8] & mask))
          return false;
      }
      return true;
    }
  }
}
