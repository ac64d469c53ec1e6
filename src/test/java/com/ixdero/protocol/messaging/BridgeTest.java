/*
 * Unit tests for Bridge and StreamReceiver with no sockets. A direct executor and a Connection
 * whose methods do nothing stand in for the network. One bridge writes into a 64-byte buffer that
 * the test copies into a second bridge's input, round by round. Other tests check that an error on
 * a replaced handler finishes only its own connection, and that stream messages after an End are
 * dropped. MessageHandler and TaskScheduler are reflective proxies, so the receivers
 * StreamReceiver registers can be called directly.
 */
package com.ixdero.protocol.messaging;

import com.ixdero.messaging.MessageHandler;
import com.ixdero.messaging.MessageReceiver;
import com.ixdero.messaging.MetaProtocol;
import com.ixdero.messaging.StreamReceiver;
import com.ixdero.nat.util.TaskScheduler;
import com.ixdero.net.io.Connection;
import com.ixdero.protocol.shared.Stream;
import com.google.protobuf.ByteString;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;

import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;

public class BridgeTest {

  /**
   * Runs each task at once on the calling thread, so deliveries happen inside process().
   */
  private static final Executor direct = new Executor() {
    public void execute(Runnable command) {
      command.run();
    }
  };

  private static final Connection connection = new Connection() {
    public void close() {
    }

    public void init(SelectionKey key) {
    }

    public void finish() {
    }

    public void alert() {
    }

    public void dispose() {
    }
  };

  /**
   * Builds a proxy of type that sends every call to handler.
   */
  private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(BridgeTest.class.getClassLoader(), new Class<?>[] {type}, handler));
  }

  /**
   * Frames written by one bridge in small pieces arrive whole at another, large ones included; the
   * large one ends with a piece of two bytes.
   */
  @Test
  public void framesSurviveTheWire() throws Exception {
    MetaProtocol protocol = new MetaProtocol(Collections.<Class, Integer>singletonMap(FileDescriptorProto.class, 7));
    Bridge sending = new Bridge(direct, null, protocol);
    Bridge receiving = new Bridge(direct, null, protocol);
    final List<String> names = new ArrayList<String>();
    receiving.handler().register(new MessageReceiver<FileDescriptorProto>() {
      public void receiveMessage(FileDescriptorProto message) {
        names.add(message.getName());
      }
    }, FileDescriptorProto.class);

    // 64-byte buffers are smaller than the large message, forcing it to cross in pieces; wireIn's
    // limit 0 means nothing to read at first.
    ByteBuffer wireOut = ByteBuffer.allocate(64);
    ByteBuffer wireIn = ByteBuffer.allocate(64);
    wireIn.limit(0);
    sending.connectionHandler().init(connection, ByteBuffer.allocate(64), wireOut);
    receiving.connectionHandler().init(connection, wireIn, ByteBuffer.allocate(64));

    char[] big = new char[302];
    java.util.Arrays.fill(big, 'x');
    sending.sender().sendMessage(FileDescriptorProto.newBuilder().setName("ab").build());
    sending.sender().sendMessage(FileDescriptorProto.newBuilder().setName(new String(big)).build());
    sending.connectionHandler().process();
    // Five preamble bytes come first, then the first frame's type id 7 as a big-endian short at
    // offset 5.
    assertEquals("B7322", new String(wireOut.array(), 0, 5, "US-ASCII"));
    assertEquals(7, wireOut.getShort(5));
    // Each round hands what the sender wrote to the receiver: compact keeps the receiver's unread
    // bytes, put appends, and flip makes them readable again. The bodies are 4 and 305 bytes (tag,
    // length varint, text), so with the preamble and two four-byte heads 322 bytes cross as five
    // full 64-byte pieces and a final 2.
    for (int i = 0; i < 20; i++) {
      wireOut.flip();
      wireIn.compact();
      wireIn.put(wireOut);
      wireIn.flip();
      wireOut.clear();
      receiving.connectionHandler().process();
      sending.connectionHandler().process();
    }
    assertEquals(2, names.size());
    assertEquals("ab", names.get(0));
    assertEquals(new String(big), names.get(1));
  }

  /** An error on a handler already detached by a new one still finishes its own connection. */
  @Test
  public void anErrorOnADetachedHandlerFinishesItsConnection() {
    final List<String> calls = new ArrayList<String>();
    Bridge bridge = new Bridge(direct, null, new MetaProtocol(Collections.<Class, Integer>emptyMap()));
    Bridge.BridgeConnectionHandler old = bridge.connectionHandler();
    // The old handler's connection records each method name called on it.
    old.init(proxy(Connection.class, (p, method, a) -> calls.add(method.getName())), null, null);
    Bridge.BridgeConnectionHandler next = new Bridge.BridgeConnectionHandler();
    next.init(connection, null, null);
    // The new handler is attached while the old one still holds its own connection.
    bridge.setConnectionHandler(next);
    old.handleException(new IOException("reset"));
    // Only finish is called, once, on the old handler's connection.
    assertEquals(Arrays.asList("finish"), calls);
  }

  /** Stream messages that come after their stream has ended are dropped. */
  @Test
  public void streamMessagesAfterTheEndAreDropped() throws Exception {
    final Map<Object, MessageReceiver> receivers = new HashMap<Object, MessageReceiver>();
    final List<String> calls = new ArrayList<String>();
    // Each register call is captured, with the message class (a[1]) mapped to its receiver (a[0]),
    // and the scheduler does nothing.
    StreamReceiver streams = new StreamReceiver(proxy(MessageHandler.class, (p, method, a) -> receivers.put(a[1], (MessageReceiver) a[0])),
        proxy(TaskScheduler.class, (p, method, a) -> null));
    streams.register();
    String id = streams.receive(proxy(StreamReceiver.Consumer.class, (p, method, a) -> calls.add(method.getName())), 60000);
    Stream.End end = Stream.End.newBuilder().setStreamId(id).build();
    // End arrives twice and a Chunk after it; the consumer must see one handleStreamEnd and
    // nothing else.
    receivers.get(Stream.End.class).receiveMessage(end);
    receivers.get(Stream.End.class).receiveMessage(end);
    receivers.get(Stream.Chunk.class).receiveMessage(Stream.Chunk.newBuilder().setStreamId(id).setData(ByteString.copyFromUtf8("x")).build());
    assertEquals(Arrays.asList("handleStreamEnd"), calls);
  }
}
