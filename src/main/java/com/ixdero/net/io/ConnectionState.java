/*
 * Pairs one Connection with the ConnectionHandler that processes it; both are fixed at
 * construction and read through package-private getters.
 */
package com.ixdero.net.io;

/**
 * Internal connection state.
 *
 */
class ConnectionState {

  private final Connection connection;

  private final ConnectionHandler connectionHandler;

  public ConnectionState(Connection connection, ConnectionHandler connectionHandler) {

    this.connection = connection;
    this.connectionHandler = connectionHandler;
  }

  Connection getConnection() {
    return connection;
  }

  ConnectionHandler getConnectionHandler() {
    return connectionHandler;
  }
}
