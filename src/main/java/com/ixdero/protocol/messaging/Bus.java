/*
 * Dispatches messages within one process without a connection: posting looks up the class the
 * MetaProtocol maps the message's type id to and calls every receiver registered for that class
 * synchronously on the posting thread. A message that supplies its GeneratedMessage is passed
 * through as is; otherwise it is serialized into a buffer and parsed back with the protocol's
 * builder.
 */
package com.ixdero.protocol.messaging;

import com.ixdero.messaging.MessageHandler;
import com.ixdero.messaging.MessageReceiver;
import com.ixdero.messaging.MessageSendFuture;
import com.ixdero.messaging.MessageSender;
import com.ixdero.messaging.MetaProtocol;
import com.ixdero.nat.io.BufferInputStream;
import com.ixdero.nat.io.SerializationControl;
import com.google.protobuf.GeneratedMessage;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

// bus is intended to eliminate boundaries between classes in the same package or informal package.

public class Bus {
	private static final Logger log = Logger.getLogger("Bus");
	/**
	 * Plain maps and sets with no locking, so registration and posting from different threads are
	 * not coordinated here.
	 */
	private final Map<Class, Set<MessageReceiver>> receivers = new HashMap<Class, Set<MessageReceiver>>();
	private final Set<Object> listeners = new HashSet<Object>();
	private final MessageHandler handler = new MessageHandler() {
		public <T extends GeneratedMessage> void register(MessageReceiver<T> receiver, Class<T> messageType) {
			Set<MessageReceiver> set = receivers.get(messageType);
			if (set == null) {
				set = new HashSet<MessageReceiver>();
				receivers.put(messageType, set);
			}
			set.add(receiver);
		}

		public void unregisterAll() {
			receivers.clear();
		}
	};
	private final MessageSender sender = new MessageSender() {
		// Receivers have already run by the time this returns; the returned future carries no
		// state.
		public MessageSendFuture sendMessage(GeneratedMessage message) {
			post(new MyMessage(message));
			return new MessageSendFuture() {
			};
		}
	};
	private final MetaProtocol protocol;

	public static interface Message {
		public int type(MetaProtocol protocol);

		public int size();

		public void writeTo(ByteBuffer out) throws IOException;

		/**
		 * May return null, in which case the bus rebuilds the message from its serialized bytes.
		 */
		public GeneratedMessage asGeneratedMessage();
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
			message.writeTo(new Bridge.BufferOutputStream(out));
		}

		public GeneratedMessage asGeneratedMessage() {
			return message;
		}
	}

	public Bus(MetaProtocol protocol_) {
		protocol = protocol_;
	}

	/**
	 * Allocates exactly size() bytes and flips, so the buffer is ready to read from its start.
	 */
	private ByteBuffer read(Message m) throws IOException {
		ByteBuffer b = SerializationControl.allocate(m.size());
		m.writeTo(b);
		((Buffer) b).flip();
		return b;
	}

	/**
	 * Reuses the buffer already serialized for listeners when there is one, so the message is
	 * written at most once per post.
	 */
	private GeneratedMessage read(int type, Message m, ByteBuffer b) throws IOException {
		GeneratedMessage r = m.asGeneratedMessage();
		if (r == null) {
			if (b == null)
				b = read(m);
			r = (GeneratedMessage) protocol.getBuilder(type)
					.mergeFrom(new BufferInputStream(b)).build();
		}
		return r;
	}

	public void post(Message message) {
		int type = message.type(protocol);
		ByteBuffer buffer = null;

		synchronized (listeners) {
			if (!listeners.isEmpty())
				try {
					buffer = read(message);
					for (Object listener : listeners) {
						buffer.array();
						buffer.arrayOffset();
						buffer.position();
						buffer.remaining();
					}
				} catch (IOException e) {
					log.log(Level.WARNING, "trouble dispatching message of type " + message.type(protocol), e);
				}
		}

		// Uses the class registered for the type id, unlike Bridge, which uses the message's
		// runtime class.
		Set<MessageReceiver> set = receivers.get(protocol.getClass(type));
		if (set != null) {
			try {
				// A failure to parse skips every receiver for this post; an exception from one
				// receiver skips only that one.
				GeneratedMessage m = read(type, message, buffer);
				for (MessageReceiver receiver : set)
					try {
						receiver.receiveMessage(m);
					} catch (Exception e) {
						log.log(Level.WARNING, "trouble dispatching message of type " + m.getClass(), e);
					}
			} catch (IOException e) {
				log.log(Level.WARNING, "trouble dispatching message of type " + message.type(protocol), e);
			}
		}
	}

	public MessageHandler handler() {
		return handler;
	}

	public MessageSender sender() {
		return sender;
	}
}
