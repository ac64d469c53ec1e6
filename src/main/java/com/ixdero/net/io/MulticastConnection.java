/*
 * Drives datagram I/O for one selection key and sends all output to a fixed address. alert() hands
 * this object to the executor, and run() loops in doRun, receiving into in, letting the handler
 * fill out, and sending it. init must come before alert, since run reads the key. Any exception
 * closes the channel and is logged.
 */
package com.ixdero.net.io;

import com.ixdero.nat.util.Util;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

class MulticastConnection implements Connection, Runnable {

  private static final Logger LOG = Logger.getLogger("MulticastConnection");

  private final SocketAddress address;
  private final ConnectionHandler handler;
  private final Executor taskHandler;
  private final ByteBuffer in;
  private final ByteBuffer out;

  private SelectionKey key;

  public MulticastConnection(
      SocketAddress address, ConnectionHandler handler, Executor taskHandler, ByteBuffer in, ByteBuffer out) {

    this.address = address;
    this.handler = handler;
    this.taskHandler = taskHandler;
    this.in = in;
    this.out = out;
  }

  @Override
  public void init(SelectionKey key) {

    this.key = key;
    handler.init(this, in, out);
  }

  @Override
  public void finish() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void run() {
    try {
      doRun();
    } catch (Exception ex) {
      if (key.channel().isOpen()) {
        try {
          key.channel().close();
        } catch (Exception e) {
          LOG.log(Level.WARNING, null, ex);
        }
      }
      // Connection resets are logged as one line without a stack trace.
      if (ex instanceof IOException && "Connection reset by peer".equals(ex.getMessage())) {
        LOG.log(Level.WARNING, ex.toString());
      } else {
        LOG.log(Level.WARNING, null, ex);
      }
    }
  }

  private void doRun() throws Exception {

    final DatagramChannel channel = (DatagramChannel) this.key.channel();
    for (boolean progress = true; progress; ) {

      progress = false;

      // A null address means no datagram was ready; the handler is then still called with an empty
      // input so it can produce output.
      SocketAddress receiveAddress = channel.receive(in);
      if (receiveAddress != null) {
        progress = true;
        ((Buffer) in).flip();
        handler.process();
        Util.expect(!in.hasRemaining());
        ((Buffer) in).clear();
      } else {
        ((Buffer) in).limit(0);
        handler.process();
        ((Buffer) in).clear();
      }

      // Nothing to send: progress comes only from a received datagram.
      if (out.position() <= 0) {
        continue;
      }

      ((Buffer) out).flip();
      // When nothing is sent, out goes back to write mode with its data kept, and write interest
      // waits until the channel can send.
      if (channel.send(out, address) == 0) {
        ((Buffer) out).position(out.limit());
        ((Buffer) out).limit(out.capacity());
        this.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        return;
      } else {
        ((Buffer) out).clear();
        progress = true;
      }
    }
    // Reached only when a pass neither received nor sent, so write interest is dropped.
    this.key.interestOps(SelectionKey.OP_READ);
  }

  @Override
  public void alert() {
    taskHandler.execute(this);
  }

  @Override
  public void close() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void dispose() {

    try {
      key.channel().close();
    } catch (IOException e) {
      // ignored
    }
  }
}
