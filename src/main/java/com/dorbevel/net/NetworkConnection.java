package com.dorbevel.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One accepted connection as the servers see it: the peer's address and the two streams.
 */
public interface NetworkConnection extends AddressContainer
{
  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;

  void close() throws IOException;
}
