package com.ixdero.net.io;

import java.nio.channels.SelectionKey;

/**
 * Opaque callback interface for Connections.
 */
public interface Connection {

  /** Closes the connection. */
  void close() throws Exception;

  /**
   * Receives the registered key before any other event.
   */
  void init(SelectionKey key);

  void finish();

  /**
   * Alerts the connection to any out of band events (nbio).
   */
  void alert();

  /**
   * Frees the channel; called once the connection is done.
   */
  void dispose();
}
