/*
 * Connects a send-and-register messaging API to a non-blocking connection using frames of a 2-byte
 * type id, a 2-byte body size and the protobuf body. Sending queues a future in the shared output
 * queue. On each process() call the connection handler skips the peer's fixed header once and
 * parses every whole frame in the input buffer. It builds each message through the MetaProtocol
 * and hands it to the task executor, which runs the receivers registered for the message's class.
 * It then writes its own fixed header once and drains the queue into the output buffer, staging
 * frames larger than a buffer's capacity in a separately allocated buffer across several calls.
 */
package com.ixdero.protocol.messaging;

import com.ixdero.messaging.MessageHandler;
import com.ixdero.messaging.MessageReceiver;
import com.ixdero.messaging.MessageSendFuture;
import com.ixdero.messaging.MessageSender;
import com.ixdero.messaging.MetaProtocol;
import com.ixdero.nat.io.NIOUtil;
import com.ixdero.nat.io.SerializationControl;
import com.ixdero.net.io.Connection;
import com.ixdero.net.io.ConnectionHandler;
import com.google.protobuf.AbstractMessage;
import com.google.protobuf.GeneratedMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

// this class supports multiple receivers for a single message type. they are each given the same instance of the
// message and so should not modify it. they are executed on the executor for received messages. messages with no
// receiver are blown off.
//
// messages that are being sent are queued and the queue is drained as writing becomes available.

public class Bridge {
	private static final Logger log = Logger.getLogger("Bridge");
	/**
	 * Filled by send() from any thread and drained by the connection handler, which peeks the head
	 * and removes it once its frame has been written.
	 */
	private final ConcurrentLinkedQueue<MyMessageSendFuture> output = new ConcurrentLinkedQueue<MyMessageSendFuture>();
	private final Map<Class<?>, Set<MessageReceiver>> receivers = new ConcurrentHashMap<Class<?>, Set<MessageReceiver>>();
	private final Set<Object> listeners = new HashSet<Object>();
	private final MessageHandler handler = new MessageHandler() {
		// Synchronized so two registrations for a new type cannot each create a set and lose one;
		// the copy-on-write set lets receive() iterate while receivers are added. The same
		// receiver registered twice is kept once.
		public synchronized <T extends GeneratedMessage> void register(MessageReceiver<T> receiver, Class<T> messageType) {
			Set<MessageReceiver> set = receivers.get(messageType);
			if (set == null) {
				set = new CopyOnWriteArraySet<MessageReceiver>();
				receivers.put(messageType, set);
			}
			set.add(receiver);
		}

		// Removes receivers for every type; frames for those types are still parsed and then
		// dropped in receive().
		public void unregisterAll() {
			receivers.clear();
		}
	};
	private final MessageSender sender = new MessageSender() {
		// Returns at once; the future is completed or failed later by the connection handler, or
		// failed in send() straight away if no connection is attached.
		public MessageSendFuture sendMessage(GeneratedMessage message) {
			MyMessageSendFuture future = new MyMessageSendFuture(new MyMessage(message));
			send(future);
			return future;
		}
	};
	/**
	 * Not final because setConnectionHandler swaps it; the old handler is detached by nulling its
	 * bridge field.
	 */
	private BridgeConnectionHandler connectionHandler = new BridgeConnectionHandler();
	private final Executor taskHandler;
	private final MetaProtocol protocol;

	/**
	 * size() must be the exact body length, since it is written into the frame header before
	 * writeTo fills the body.
	 */
	public static interface Message {
		public int type(MetaProtocol protocol);

		public int size();

		public void writeTo(ByteBuffer out) throws IOException;
	}

	/**
	 * Writes straight into the buffer with no bounds check of its own, so writing past the limit
	 * throws the ByteBuffer overflow exception.
	 */
	public static class BufferOutputStream extends OutputStream {
		private final ByteBuffer buffer;

		public BufferOutputStream(ByteBuffer buffer) {
			this.buffer = buffer;
		}

		@Override
		public void write(int c) {
			buffer.put((byte) c);
		}

		@Override
		public void write(byte b[], int off, int len) {
			buffer.put(b, off, len);
		}
	}

	// the user supplied, pre-computed message.
	private static class MyMessage implements Message {
		public final GeneratedMessage message;

		public MyMessage(GeneratedMessage message) {
			this.message = message;
		}

		public int type(MetaProtocol protocol) {
			return protocol.getId(message);
		}

		public int size() {
			return message.getSerializedSize();
		}

		public void writeTo(ByteBuffer out) throws IOException {
			message.writeTo(new BufferOutputStream(out));
		}
	}

	// unlike the Message interface, this is returned to the user and carries state.
	private static class MyMessageSendFuture implements MessageSendFuture {
		private List<Object> listeners;
		private final Object lock = new Object();
		private boolean success = false;
		private Throwable error = null;
		private final Message message;

		public MyMessageSendFuture(Message message) {
			this.message = message;
		}

		public void success(Executor taskHandler) {
			synchronized (lock) {
				success = true;
				if (listeners != null) {
					final List<Object> existingListeners = listeners;
					taskHandler.execute(new Runnable() {
						public void run() {
							synchronized (lock) {
								for (Object listener : existingListeners)
									;
							}
						}
					});
					listeners = null;
				}
			}
		}

		public void failure(Executor taskHandler, Throwable t) {
			// A null cause is replaced by a plain Exception so a failed future always records a
			// non-null error.
			final Throwable fError = t == null ? new Exception() : t;
			synchronized (lock) {
				error = fError;
				if (listeners != null) {
					final List<Object> existingListeners = listeners;
					taskHandler.execute(new Runnable() {
						public void run() {
							synchronized (lock) {
								for (Object listener : existingListeners)
									;
							}
						}
					});
					listeners = null;
				}
			}
		}
	}

	/**
	 * The close handler may be null; when present it is wrapped so that the connection handler's
	 * dispose runs it on the task executor.
	 */
	public Bridge(final Executor taskHandler, final Runnable closeHandler, MetaProtocol protocol) {
		this.taskHandler = taskHandler;
		this.protocol = protocol;
		connectionHandler.bridge = this;
		connectionHandler.closeHandler = new Runnable() {
			public void run() {
				if (closeHandler != null) {
					taskHandler.execute(closeHandler);
				}
			}
		};
	}

	/**
	 * Produces the same frame layout as the direct path in process(): type and size as 16-bit
	 * values, then the body. The reader treats both as unsigned, so 65535 is the largest size that
	 * reads back unchanged.
	 */
	private static void write(int size, Message message, MetaProtocol protocol, ByteBuffer out) throws IOException {
		out.putShort((short) message.type(protocol));
		out.putShort((short) size);
		message.writeTo(out);
	}

	private static void notify(Executor handler, final MyMessageSendFuture future) {
		handler.execute(new Runnable() {
			public void run() {
				List listeners = future.listeners;
				if (listeners != null) {
					for (Object listener : listeners)
						;
				}
			}
		});
	}

	/**
	 * Expects in to be positioned at a frame header with the whole body of size bytes available;
	 * it consumes header and body and leaves in at the next frame.
	 */
	private static void deliver(final Bridge bridge, ByteBuffer in, final int size) throws IOException {
		// Masked to read the id as unsigned; the size field is skipped because the caller already
		// read it.
		int type = in.getShort() & 0xffff;
		((Buffer) in).position(in.position() + 2);
		synchronized (bridge.listeners) {
			for (Object listener : bridge.listeners) {
				try {
					in.array();
					in.arrayOffset();
					in.position();
				} catch (Exception e) {
					log.log(Level.WARNING, "listener threw exception", e);
				}
			}
		}
		AbstractMessage.Builder builder = bridge.protocol.getBuilder(type);
		// An id the protocol has no builder for is skipped by advancing past its body, so one
		// unknown type does not desynchronize the stream.
		if (builder == null) {
			// ignore it
			((Buffer) in).position(in.position() + size);
		} else {
			// Parses from the backing array at arrayOffset plus position, so the buffer must be
			// array-backed; mergeFrom does not move the buffer's position, hence the explicit
			// advance afterward.
			final GeneratedMessage message = (GeneratedMessage) builder
					.mergeFrom(in.array(), in.arrayOffset() + in.position(), size).build();
			((Buffer) in).position(in.position() + size);
			// Parsing happens on the calling I/O thread while receivers run on the executor, so a
			// slow receiver does not stall reading.
			bridge.taskHandler.execute(new Runnable() {
				public void run() {
					bridge.receive(message);
				}
			});
		}
	}

	/**
	 * Detaching the handler makes its process() return immediately and wantWrite report false.
	 */
	public void reset() {
		receivers.clear();
		output.clear();
		connectionHandler.bridge = null;
	}

	/**
	 * The future is queued even when no connection is attached; in that case it is also failed at
	 * once.
	 */
	private void send(MyMessageSendFuture future) {
		output.add(future);
		final Connection connection = connectionHandler.connection;
		if (connection != null)
			connection.alert();
		else
			future.failure(taskHandler, new IOException("Connection has been closed"));
	}

	public MessageHandler handler() {
		return handler;
	}

	public MessageSender sender() {
		return sender;
	}

	public BridgeConnectionHandler connectionHandler() {
		return connectionHandler;
	}

	/**
	 * The new handler's connection must already be set by init, since it is alerted straight away.
	 */
	public void setConnectionHandler(BridgeConnectionHandler handler) {
		connectionHandler.bridge = null;
		connectionHandler = handler;
		handler.bridge = this;
		handler.connection.alert();
	}

	public Executor taskHandler() {
		return taskHandler;
	}

	public MetaProtocol protocol() {
		return protocol;
	}

	/**
	 * Looks up by the exact runtime class, so receivers registered for a superclass or interface
	 * are not called. An exception from one receiver is logged and the remaining receivers still
	 * run.
	 */
	private void receive(GeneratedMessage message) {
		Set<MessageReceiver> set = receivers.get(message.getClass());
		if (set != null) {
			for (MessageReceiver receiver : set)
				try {
					receiver.receiveMessage(message);
				} catch (Exception e) {
					log.log(Level.WARNING, "trouble dispatching message of type " + message.getClass(), e);
				}
		}
	}

	// stores all the state for a connection. this whole behavior can be replaced by creating a new instance of this
	// class and setting it on the bridge.
	public static class BridgeConnectionHandler implements ConnectionHandler {
		/**
		 * Written once at the start of output; its length also sets how many leading input bytes
		 * are skipped as the peer's header.
		 */
		private final ByteBuffer outputHeader = ByteBuffer.wrap("B7322".getBytes());
		private int inputHeaderRemaining = outputHeader.remaining();
		private volatile Connection connection;
		/**
		 * in and out are the connection's buffers from init; inputBuffer and outputBuffer are
		 * non-null only while a frame too large for those buffers is being assembled or drained.
		 */
		private ByteBuffer in, out, inputBuffer, outputBuffer; // used to carry messages between boundaries
		private volatile Bridge bridge; // this field null'ing out means unattach from the bridge
		private volatile Runnable closeHandler; // called when the pipe breaks if non-null and runs on the bridge's
												// task pool.
		private MyMessageSendFuture future; // just in case the outputBuffer-filling operation is split into multiple
											// operations.

		public void init(Connection connection, ByteBuffer in, ByteBuffer out) {
			this.connection = connection;
			this.in = in;
			this.out = out;
		}

		/**
		 * The peer header is skipped only once all of its bytes have arrived, so a partial header
		 * waits for a later call. Input is always handled before output.
		 */
		public void process() throws IOException {
			if (bridge == null)
				return;

			// skip the protocol header sent by the peer
			if (inputHeaderRemaining > 0 && in.remaining() >= inputHeaderRemaining) {
				((Buffer) in).position(in.position() + inputHeaderRemaining);
				inputHeaderRemaining = 0;
			}
			if (inputHeaderRemaining == 0) {
				// Each pass either finishes a staged frame, delivers a whole frame from in, starts
				// staging a frame, or breaks to wait for more bytes.
				while (inputBuffer != null || in.remaining() >= 4) { // the rest of a large frame, or a whole header (type+2, size+2)
					if (inputBuffer != null) {
						if (in.hasRemaining()) {
							NIOUtil.copy(in, inputBuffer);
							if (!inputBuffer.hasRemaining()) {
								((Buffer) inputBuffer).flip();
								// The staged buffer starts with the 4-byte header, so its body
								// length is remaining minus 4.
								Bridge.deliver(bridge, inputBuffer, inputBuffer.remaining() - 4);
								inputBuffer = null;
							}
						} else
							break;
					} else {
						// Read by absolute index so the position stays at the header; a delivered
						// or staged frame then includes these four bytes.
						int size = in.getShort(in.position() + 2) & 0xffff;
						// Example with an 8192-byte in: size 100 with 120 bytes remaining delivers
						// now; size 10000 exceeds capacity, so a 10004-byte inputBuffer is
						// allocated and filled over later calls; size 8000 with 500 bytes
						// remaining breaks and waits.
						if (in.remaining() >= size + 4)
							Bridge.deliver(bridge, in, size);
						else if (in.capacity() < size + 4)
							inputBuffer = SerializationControl.allocate(size + 4);
						else
							break;
					}
				}
			}

			// The header is written only when all of it fits, so it is never split across calls.
			if (outputHeader.hasRemaining() && out.remaining() >= outputHeader.remaining())
				NIOUtil.copy(outputHeader, out);
			if (!outputHeader.hasRemaining()) {
				while (true) {
					if (outputBuffer != null) {
						if (out.hasRemaining()) {
							NIOUtil.copy(outputBuffer, out);
							if (!outputBuffer.hasRemaining()) {
								consume();
								outputBuffer = null;
							}
						} else
							break;
					} else {
						// Peeked, not removed, so a frame that cannot be written yet stays at the
						// head and send order is kept.
						future = bridge.output.peek();
						if (future == null)
							break;
						int size = future.message.size();
						// Fits now: the future is removed, written straight into out, then
						// completed or failed on the executor.
						if (out.remaining() >= size + 4) {
							bridge.output.poll();
							out.position();
							out.putShort((short) future.message.type(bridge.protocol));
							out.putShort((short) size);
							try {
								future.message.writeTo(out);
								future.success(bridge.taskHandler);
							} catch (IOException e) {
								future.failure(bridge.taskHandler, e);
							}
						} else if (out.capacity() < size + 4) {
							// Too large for out even when empty: the whole frame is serialized
							// into a staging buffer and copied over later calls while the future
							// stays queued; consume removes it once drained.
							outputBuffer = SerializationControl.allocate(size + 4);
							Bridge.write(size, future.message, bridge.protocol, outputBuffer);
							((Buffer) outputBuffer).flip();
						} else
							break;
					}
				}
			}
		}

		/**
		 * Relies on future still being the queue head that was peeked when staging began.
		 */
		private void consume() {
			bridge.output.poll();
			Bridge.notify(bridge.taskHandler, future);
			future = null;
		}

		/**
		 * Reports pending output only while attached, so a detached handler never asks to write.
		 */
		public boolean wantWrite() {
			return bridge != null && bridge.output.peek() != null;
		}

		/**
		 * Clearing the handler after running it makes repeated dispose calls run it at most once.
		 */
		public void dispose() {
			if (closeHandler != null) {
				closeHandler.run();
				closeHandler = null;
			}
		}

		/**
		 * Nulling bridge first makes any later process() return early.
		 */
		public void close() {
			bridge = null;
			if (connection != null)
				connection.finish();
		}

		/**
		 * Fails every queued future with the same exception and then closes; the bridge is copied
		 * to a local because close() nulls the field. If already detached, it just closes.
		 */
		public void handleException(Exception e) {
			log.log(Level.WARNING, null, e);
			final Bridge bridge = this.bridge; // null once closed or detached
			for (;;) {
				MyMessageSendFuture future = bridge == null ? null : bridge.output.poll();
				if (future == null) {
					close();
					break;
				}
				future.failure(bridge.taskHandler, e);
			}
		}
	}
}
