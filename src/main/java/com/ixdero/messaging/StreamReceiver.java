/*
 * Routes incoming Stream.Start, Chunk and End messages by stream id to consumers added through
 * receive, which hands out a random UUID as that id. register installs the three receivers on the
 * handler and cancels any existing consumers. Each consumer is wrapped in a container that
 * timestamps progress and runs a watchdog on the scheduler; when no start, chunk or end arrives
 * within the timeout, the consumer gets handleStreamTimeout and is dropped. The map is guarded by
 * this object's lock, while each container serializes its callbacks on its consumer object.
 */
package com.ixdero.messaging;

import com.ixdero.nat.util.TaskScheduler;
import com.ixdero.protocol.shared.Stream;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.threadly.util.Clock;

/**
 * <p>Abstracts stream receiving over a MessageHandler interface. 
 * <p>Usage: create a 
 * StreamReceiver for every MessageHandler, 
 * add custom Consumers with {@link #receive(Consumer, int)}
 */
public class StreamReceiver {
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger("StreamReceiver");
	private final Map<String, ConsumerContainer> consumers = new HashMap<String, ConsumerContainer>();
	private final MessageHandler handler;
	private final TaskScheduler scheduler;

	public StreamReceiver(MessageHandler handler, TaskScheduler scheduler) {
		this.handler = handler;
		this.scheduler = scheduler;
	}

	/**
	 * <p>Adds the proper listeners to the MessageHandler set. May be called
	 * several times.</p>
	 * <p>Note that upon calling this method, the existing consumers will be canceled.</p>
	 */
	public synchronized void register() {
	  // Cancels run on the scheduler rather than inline, so consumer code does not run while this
	  // object's lock is held.
	  for (Iterator<ConsumerContainer> i = consumers.values().iterator(); i.hasNext(); ) {
	  	final ConsumerContainer c = i.next();
	  	scheduler.execute(new Runnable() { public void run() {c.handleCancel();}});
	  	i.remove();
	  }

		handler.register(new MessageReceiver<Stream.Start>() {
			public void receiveMessage(Stream.Start message) {
				// A missing length is passed on as -1; a stream already removed is ignored.
				ConsumerContainer c = consumer(message.getStreamId());
				if (c != null) c.handleStreamStart(message.hasLength() ? message.getLength() : -1);
			}
		}, Stream.Start.class);
		handler.register(new MessageReceiver<Stream.Chunk>() {
			public void receiveMessage(Stream.Chunk message) {
				ConsumerContainer c = consumer(message.getStreamId());
				if (c != null) c.handleStreamChunk(message.getData().asReadOnlyByteBuffer());
			}
		}, Stream.Chunk.class);
		handler.register(new MessageReceiver<Stream.End>() {
			public void receiveMessage(Stream.End message) {
				// End removes the consumer, so later chunks or ends for the same id find none.
				ConsumerContainer c = removeConsumer(message.getStreamId());
				if (c != null) c.handleStreamEnd();
			}
		}, Stream.End.class);
	}

	private synchronized ConsumerContainer consumer(String stream) {
		return  consumers.get(stream);
	}
	
	private synchronized ConsumerContainer removeConsumer(String stream) {
		return consumers.remove(stream);
	}

	/**
	 * The returned id is the stream id that incoming messages must carry; the timeout is
	 * milliseconds of allowed silence and must be positive, or the container constructor throws.
	 */
	public synchronized String receive(Consumer consumer, int downloadProgressTimeout) {
		String stream = UUID.randomUUID().toString();
		consumers.put(stream, new ConsumerContainer(consumer, this, stream, downloadProgressTimeout, scheduler));
		return stream;
	}

	
	public interface Consumer {
		public void handleStreamStart(int length);
		public void handleStreamChunk(ByteBuffer bb);
		public void handleStreamEnd();
		public void handleStreamTimeout();
		public void handleCancel();
	}

	/**
	 * Tracks when the stream last made progress for the watchdog, and locks on the consumer so
	 * callbacks and the watchdog never run at the same time.
	 */
	private static class ConsumerContainer {
		private final Consumer consumer;
		/**
		 * Set by end, cancel or timeout, and checked by the watchdog so it stops rescheduling.
		 */
		private boolean streamFinished;
		/**
		 * Refreshed by every start, chunk, end and cancel; the watchdog measures silence from
		 * here.
		 */
		private long lastUpdate;
		
		public ConsumerContainer(final Consumer consumer, final StreamReceiver parentReceiver, final String streamID, 
				                     final int downloadProgressTimeout, final TaskScheduler scheduler) {
			if (consumer == null) {
				throw new NullPointerException("Consumer can not be null");
			}
			if (downloadProgressTimeout <= 0) {
				throw new RuntimeException("downloadProgressTimeout can not be <= 0: " + downloadProgressTimeout);
			}
			this.consumer = consumer;
			streamFinished = false;
			lastUpdate = Clock.lastKnownTimeMillis();
			// The watchdog first runs one full timeout after the consumer is created.
			scheduler.scheduleTask(new Runnable() {
				public void run() {
					long timeSinceLastProgress;
					synchronized (consumer) {
						if (streamFinished) {
							return;
						}
						timeSinceLastProgress = (Clock.lastKnownTimeMillis() - lastUpdate);
						if (((Clock.lastKnownTimeMillis() - lastUpdate) >= downloadProgressTimeout)) {
							consumer.handleStreamTimeout();
							// Removing the consumer makes later chunks and ends for this id be
							// ignored.
							parentReceiver.removeConsumer(streamID);
							streamFinished = true;
						}
					}
					// Example: with a 5000 ms timeout and 3000 ms since the last update, there is
					// no timeout, and the next check comes after max(100, 2000) = 2000 ms, just
					// when the silence would reach the limit.
					if (!streamFinished) {
						// Make sure schedule is not slammed
						int reScheduleDelay = (int) Math.max(100L, downloadProgressTimeout - timeSinceLastProgress);
						scheduler.scheduleTask(this, reScheduleDelay);
					}
				}
			}, downloadProgressTimeout);
		}
		
		public void handleStreamStart(int length) {
			synchronized (consumer) {
				lastUpdate = Clock.lastKnownTimeMillis();
				consumer.handleStreamStart(length);	
			}
		}
		
		public void handleStreamChunk(ByteBuffer in) {
			synchronized (consumer) {
				lastUpdate = Clock.lastKnownTimeMillis();
				consumer.handleStreamChunk(in);		
			}

		}
		
		public void handleStreamEnd() {
			synchronized (consumer) {
				lastUpdate = Clock.lastKnownTimeMillis();
				// Marking the stream finished lets the watchdog exit on its next run.
				streamFinished = true;
				consumer.handleStreamEnd();		
			}

		}
		
		public void handleCancel() {
			synchronized (consumer) {
				lastUpdate = Clock.lastKnownTimeMillis();
				streamFinished = true;
				consumer.handleCancel();	
			}
		}
	}
	
}
