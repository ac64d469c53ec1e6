/*
 * Bundles per-listener settings: flags, a buffer size, a factory for connection handlers and a
 * factory for executors, read through package-private getters.
 */
package com.ixdero.net.io;

import com.ixdero.nat.util.Factory;

import java.util.concurrent.Executor;

class ListenState {

  private int flags;

  private Factory<ConnectionHandler> connectionHandlerFactory;

  private Factory<Executor> taskHandlerFactory;

  private int bufferSize;

  ListenState() {
  }

  int getFlags() {
    return flags;
  }

  Factory<ConnectionHandler> getConnectionHandlerFactory() {
    return connectionHandlerFactory;
  }

  Factory<Executor> getTaskHandlerFactory() {
    return taskHandlerFactory;
  }

  int getBufferSize() {
    return bufferSize;
  }
}
