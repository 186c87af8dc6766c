/*
 * Runs one connection's read loop on the calling thread and dispatches each incoming message by
 * its leading command byte. run renames the thread through the subclass hook and calls
 * listenForOrmiCommands, which checks that the transport is connected, lets the subclass
 * initialize and approve the thread, marks the connection alive, and then loops over
 * receiveInputMessage and handleCommand. The subclass's processReceivedCommand handles each
 * command, and handleOrmiCommand covers the disconnect, domain and legacy transaction commands.
 * Any IOException or RuntimeException ends the loop by sending a disconnect message and closing
 * the streams.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.io.ClassLoaderObjectInputStream;
import com.dorbevel.io.IOUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.rmi.RMIMessages;
import oracle.j2ee.util.TraceLogger;
import oracle.oc4j.common.CommonThreadState;
import oracle.oc4j.rmi.RmiCommandSource;
import oracle.oc4j.rmi.RmiTransport;

public abstract class RMIConnection implements Runnable {


  public static final int PROTOCOL_CLUSTERAVAILABILITYLOOKUP = 228;
  private static Logger m_logger = TraceLogger.getLogger(RMIConnection.class);

  static final int MESSAGE_LOOKUP_OBJECT = 3;
  static final int MESSAGE_METHOD_INVOCATION = 4;
  static final int MESSAGE_RELEASE_OBJECT = 8;
  static final int MESSAGE_BIND_OBJECT = 14;
  static final int MESSAGE_UNBIND_OBJECT = 17;
  static final int MESSAGE_LIST_CONTEXT = 30;
  static final int MESSAGE_GET_CLASSDATA = 40;
  /**
   * The request, response, command and status code sets share no values, so a single byte belongs
   * to at most one group.
   */
  static final int[] ORMI_REQUESTS = new int[]{MESSAGE_LOOKUP_OBJECT, MESSAGE_METHOD_INVOCATION, MESSAGE_RELEASE_OBJECT, MESSAGE_BIND_OBJECT, MESSAGE_UNBIND_OBJECT, MESSAGE_LIST_CONTEXT, MESSAGE_GET_CLASSDATA};
  static final int MESSAGE_LOOKUP_RESPONSE = 9;
  static final int MESSAGE_INVOCATION_RESPONSE = 10;
  static final int MESSAGE_BIND_OBJECT_RESPONSE = 15;
  static final int MESSAGE_UNBIND_OBJECT_RESPONSE = 18;
  static final int MESSAGE_LIST_CONTEXT_RESPONSE = 39;
  static final int MESSAGE_GET_CLASSDATA_RESPONSE = 41;
  static final int MESSAGE_RELEASE_OBJECT_RESPONSE = 52;
  static final int MESSAGE_FAILOVER = 53;
  static final int[] ORMI_RESPONSES = new int[]{MESSAGE_LOOKUP_RESPONSE, MESSAGE_INVOCATION_RESPONSE, MESSAGE_BIND_OBJECT_RESPONSE, MESSAGE_UNBIND_OBJECT_RESPONSE, MESSAGE_LIST_CONTEXT_RESPONSE, MESSAGE_GET_CLASSDATA_RESPONSE, MESSAGE_RELEASE_OBJECT_RESPONSE, MESSAGE_FAILOVER};
  static final int MESSAGE_DISCONNECT = 22;
  public static final int MESSAGE_SET_DOMAIN = 25;
  static final int MESSAGE_TRANSACTION_COMMAND = 26;
  /**
   * isCommand scans this array, and handleOrmiCommand has a case for each of its three codes.
   */
  static final int[] ORMI_COMMANDS = new int[]{MESSAGE_DISCONNECT, MESSAGE_SET_DOMAIN, MESSAGE_TRANSACTION_COMMAND};
  static final int MESSAGE_OBJECT_NOT_FOUND = 1;
  static final int MESSAGE_OBJECT_FOUND = 2;
  static final int MESSAGE_INVOCATION_OK = 5;
  static final int MESSAGE_EXCEPTION = 7;
  static final int MESSAGE_INVALID_LOGIN = 11;
  public static final int MESSAGE_LOGIN_OK = 12;
  static final int MESSAGE_BIND_SUCCEEDED = 16;
  static final int MESSAGE_UNBIND_SUCCEEDED = 19;
  static final int MESSAGE_BAD_IP = 20;
  static final int MESSAGE_NOT_ALLOWED = 23;
  static final int MESSAGE_LIST_OK = 34;
  static final int MESSAGE_FORBIDDEN = 35;
  private RMIClient server;
  /**
   * True only while the read loop runs: it is set after mayStartConnectionThread approves the
   * thread and cleared in the finally block of listenForOrmiCommands.
   */
  private boolean alive;
  private RMIProtocol m_protocol;
  public static final String USERNAME = "__XYZ__";
  public static final String PASSWORD = "___ABC___";
  public static final String DOMAINNAME = "DomainName";

  protected RMIConnection(RMIClient server) {
    this.alive = false;
    this.server = server;
    this.m_protocol = new RMIProtocol(server.getInterceptorManager());
  }

  /**
   * Only the server is taken from the other connection; the new connection gets its own protocol
   * and starts with alive false.
   */
  protected RMIConnection(RMIConnection other) {
    this(other.server);
  }

  boolean isAlive() {
    return this.alive;
  }

  public void run() {
    Thread thread = Thread.currentThread();
    String threadName = thread.getName();

    try {
      // The thread carries the subclass's name only for the life of the loop; the finally block
      // restores the old name even if the loop throws.
      thread.setName(this.getConnectionThreadName(thread));
      this.listenForOrmiCommands();
    } catch (Throwable e) {
      RMIMessages.finerThrowable("Uncaught exception RMIConnectionThread", e);
    } finally {
      m_logger.log(Level.FINE, "RMIConnectionThread Done ", this.getTransport().getDisconnectMessage());
      thread.setName(threadName);
    }

  }

  protected void listenForOrmiCommands() {
    // If the transport is already disconnected, nothing runs and alive stays false.
    if (this.getTransport().isConnected() == true) {
      this.initializeConnectionThread();

      try {
        // Returning here still passes through the finally block, so alive is cleared and the
        // thread state is reset.
        if (!this.mayStartConnectionThread()) {
          return;
        }

        this.alive = true;

        // The loop ends when the transport reports it is disconnected, for example after
        // receiveDisconnect closes the streams, or when an exception escapes.
        while (this.getTransport().isConnected() == true) {
          this.handleCommand(this.receiveInputMessage());
        }
      } catch (IOException e) {
        // A null exception message is replaced by default text, so writeDisconnectMessage always
        // gets a non-null reason to encode.
        this.disconnect(e.getMessage() == null ? "RMIConnection Disconnected" : e.getMessage(), true);
        RMIMessages.finerThrowable(e);
      } catch (RuntimeException e) {
        this.disconnect(e.getMessage() == null ? "RMIConnection Disconnected" : e.getMessage(), true);
        RMIMessages.finerThrowable(e);
      } finally {
        this.alive = false;
        // Clears the per-thread state so that nothing from this connection carries over to the
        // thread's later work.
        CommonThreadState.getCurrent().reset();
      }
    }

  }

  protected abstract RmiCommandSource.MessageIn receiveInputMessage() throws IOException;

  private void handleCommand(RmiCommandSource.MessageIn messageIn) throws IOException {
    ClassLoaderObjectInputStream in = messageIn.getInputStream();

    try {
      int command = this.readCommand(in);
      // A negative value means no command was read, and the message is skipped without dispatch.
      if (command >= 0) {
        if (m_logger.isLoggable(Level.FINEST)) {
          m_logger.log(Level.FINEST, "received command {0}", new Integer(command));
        }

        this.processReceivedCommand(command, in);
      }
    } catch (InterruptedIOException e) {
      this.handleInterrupt();
    }

  }

  private int readCommand(ClassLoaderObjectInputStream in) throws IOException {
    try {
      int command = in.read();
      // End of stream while still connected becomes an EOFException, which ends the loop. Once the
      // transport is disconnected, -1 is returned and handleCommand ignores it.
      if (command < 0 && this.getTransport().isConnected()) {
        throw new EOFException();
      } else {
        if (m_logger.isLoggable(Level.FINEST)) {
          m_logger.log(Level.FINEST, "Read command: {0}", new Integer(command));
        }

        return command;
      }
    } catch (NullPointerException e) {
      // while still connected, a null pointer from the stream counts as no command
      if (this.getTransport().isConnected()) {
        return -1;
      } else {
        // Once the transport is disconnected, the rethrown exception reaches
        // listenForOrmiCommands, whose disconnect call then finds nothing connected.
        throw e;
      }
    }
  }

  /**
   * The subclass decides whether a timeout drops the connection.
   */
  public synchronized void handleInterrupt() {
    if (this.isDisconnectOnInterrupt()) {
      this.disconnect("Timed out", false);
    }

  }

  protected abstract RmiTransport getTransport();

  protected abstract boolean isDisconnectOnInterrupt();

  public abstract void processReceivedCommand(int command, ClassLoaderObjectInputStream in) throws IOException;

  /**
   * A disconnect reason is read with IOUtils.readUTF to match the IOUtils.writeUTF encoding in
   * writeDisconnectMessage, while the domain name uses the stream's own readUTF. An unknown code
   * throws an IOException, which ends the read loop.
   */
  void handleOrmiCommand(int command, ClassLoaderObjectInputStream in) throws IOException {
    switch (command) {
      case MESSAGE_DISCONNECT:
        this.receiveDisconnect(IOUtils.readUTF(in));
        break;
      case MESSAGE_SET_DOMAIN:
        this.receiveDomainSetting(in.readUTF());
        break;
      case MESSAGE_TRANSACTION_COMMAND:
        this.handleBackwardsCompatabilityForOldTxPropagation(in);
        break;
      default:
        throw new IOException("Unknown command: " + command);
    }

  }

  public void disconnect(String message, boolean setErrorOnCall) {
    // The guard makes this a no-op once the transport is disconnected. The reason is written
    // before the streams close so the peer still receives it.
    if (this.getTransport().isConnected()) {
      this.writeDisconnectMessage(message);
      this.getTransport().closeDataStreams();
      this.resetState(message);
    }
  }

  /**
   * The peer started the disconnect, so no message is sent back; only the streams are closed and
   * the state is reset.
   */
  protected void receiveDisconnect(String message) {
    this.getTransport().closeDataStreams();
    this.resetState(message);
  }

  private void writeDisconnectMessage(String message) {
    m_logger.log(Level.FINER, "Preparing to send disconnect message: {0}", message);
    // The object stream is preferred, with the raw output stream as a fallback.
    OutputStream writeOut = this.getTransport().getObjectOutputStream();
    if (writeOut == null) {
      writeOut = this.getTransport().getOutputStream();
    }

    if (writeOut != null && this.getTransport().isConnected()) {
      // Locking the stream keeps the command and the reason together as one frame against other
      // writers holding the same lock. A failed write is only logged, and the caller closes the
      // streams anyway.
      synchronized(writeOut) {
        try {
          IOUtils.writeCompressedInt(writeOut, MESSAGE_DISCONNECT);
          IOUtils.writeUTF(writeOut, message);
          writeOut.flush();
        } catch (IOException e) {
          m_logger.log(Level.FINE, "Unable to send disconnect message: IOException {0}", e.getMessage());
        }

      }
    }
  }

  /**
   * Connections are equal when their transports are equal; an object of another class gives false.
   */
  public boolean equals(Object otherObject) {
    try {
      RMIConnection other = (RMIConnection)otherObject;
      return this.getTransport().equals(other.getTransport());
    } catch (ClassCastException e) {
      return false;
    }
  }

  protected void resetState(String disconnectMessage) {
    this.getTransport().disconnect(disconnectMessage);
  }

  public RMIClient getServer() {
    return this.server;
  }

  protected boolean isCommand(int command) {
    for(int i = 0; i < ORMI_COMMANDS.length; ++i) {
      if (command == ORMI_COMMANDS[i]) {
        return true;
      }
    }

    return false;
  }

  protected void writeCommandByte(ObjectOutputStream out, int command) throws IOException {
    // ObjectOutputStream.write(int) sends only the low eight bits, which matches the single byte
    // that readCommand reads.
    out.write(command);
  }

  protected int readStatus(ObjectInputStream in) throws IOException {
    // Unlike readCommand, end of stream always throws here, whether or not the transport is
    // connected.
    int status = in.read();
    if (status < 0) {
      throw new EOFException();
    } else {
      if (m_logger.isLoggable(Level.FINEST)) {
        m_logger.log(Level.FINEST, "Read status: {0}", new Integer(status));
      }

      return status;
    }
  }

  /**
   * Reads and discards a legacy payload: a status byte and a flag; if the flag is set, a long, a
   * short length, that many bytes, and two booleans. For a length of 12, skip must return 12, or
   * an IOException is thrown.
   */
  private void handleBackwardsCompatabilityForOldTxPropagation(ClassLoaderObjectInputStream in) throws IOException {
    this.readStatus(in);
    if (in.readBoolean()) {
      in.readLong();
      long dataLength = (long)in.readShort();
      long bytesSkipped = in.skip(dataLength);
      if (bytesSkipped != dataLength) {
        throw new IOException("Exception occurred stripping old tx data for backwards compatability.");
      } else {
        in.readBoolean();
        in.readBoolean();
      }
    }
  }

  public static boolean isMethodInvocationCommand(int command) {
    // True for code 4 (a request) and code 10 (its response).
    return command == MESSAGE_METHOD_INVOCATION || command == MESSAGE_INVOCATION_RESPONSE;
  }

  protected abstract void initializeConnectionThread();

  protected abstract String getConnectionThreadName(Thread thread);

  protected abstract boolean mayStartConnectionThread() throws IOException;

  protected RMIProtocol getProtocol() {
    return this.m_protocol;
  }

  protected abstract void receiveDomainSetting(String domainName);

  protected RMIOutputStream getOut() {
    return this.getTransport().getObjectOutputStream();
  }
}
