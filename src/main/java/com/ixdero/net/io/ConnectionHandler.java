package com.ixdero.net.io;

import com.ixdero.nat.util.ExceptionHandler;

import java.nio.ByteBuffer;

/**
 * Non-blocking connection processor.
 */
public interface ConnectionHandler extends ExceptionHandler {

  /**
   * The handler keeps the shared buffers; in holds received data ready to read, and responses go
   * into out.
   */
  void init(Connection connection, ByteBuffer in, ByteBuffer out);

  /**
   * Processes the data available in the input buffer and places any response into the output buffer. The input
   * buffer may be empty.
   */
  void process() throws Exception;

  /**
   * Called once when the connection ends.
   */
  void dispose();

  /** Returns {@code true} if write events are wanted. */
  boolean wantWrite();
}
