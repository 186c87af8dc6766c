package com.dorbevel.net;

import java.net.InetAddress;

/**
 * Something that knows the address of the peer it talks to.
 */
public interface AddressContainer
{
  InetAddress getInetAddress();
}
