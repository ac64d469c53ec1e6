/*
 * Runs an event loop that multiplexes non-blocking TCP and UDP channels on one Selector, and also
 * serves as an Executor and delayed-task scheduler for work that runs inside that loop. connect
 * opens a channel, wraps it in a connection built by makeConnection (TLS-wrapped when asked), and
 * registers it with a ConnectionState attachment. Each select call waits for readiness, hands
 * ready keys to their connection's alert, accepts sockets on listen keys, polls HTTP connections
 * and then drains due tasks. Task queues and the wake-up flags are guarded by the object lock, and
 * alert wakes either a monitor wait or the selector. Work progresses only while select is being
 * called, and close shuts the selector and disposes every registered connection.
 */
package com.ixdero.net.io;

import com.ixdero.nat.util.Factory;
import com.ixdero.nat.util.TaskScheduler;
import com.ixdero.nat.util.Util;
import com.ixdero.net.io.http.HttpClient;
import com.ixdero.net.io.http.HttpConnection;
import com.ixdero.net.io.tls.TLSContext;
import com.ixdero.net.io.tls.TLSHandler;
import com.ixdero.net.io.tls.TLSMachine;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.threadly.util.Clock;

public class SocketAgent implements Factory<Executor>, TaskScheduler {
	private static final Logger LOG = Logger.getLogger("SocketAgent");
	/**
	 * Passed to TLSHandler only for datagram (DTLS) connections; it reports the cached clock time
	 * instead of reading the system clock.
	 */
	private static final TLSHandler.Timer Timer = new TLSHandler.Timer() {
		@Override public long now() {
			return Clock.lastKnownTimeMillis();
        }
	};
	/**
	 * Records a wake-up that arrived while select was not waiting, so the next select on an empty
	 * selector returns at once instead of sleeping.
	 */
	private boolean alerted;
	private Selector selector;
	/**
	 * True only while select sits in wait(), telling alert to use notifyAll rather than
	 * selector.wakeup.
	 */
	private boolean waiting;
	/**
	 * getTasks swaps this list for a fresh one, so execute can keep appending while an earlier
	 * batch runs.
	 */
	private List<Runnable> tasks = new ArrayList<Runnable>();
	/**
	 * Absolute due time in milliseconds mapped to the tasks due then; key ordering lets getTasks
	 * stop at the first future time.
	 */
	private final TreeMap<Long, ArrayList<Runnable>> waitingTasks = new TreeMap<Long, ArrayList<Runnable>>();
	private final List<HttpConnection> httpConnections = new ArrayList<HttpConnection>();
	/**
	 * May be null, in which case any TLS flag makes makeConnection throw.
	 */
	private final TLSContext tlsContext;

	public SocketAgent(TLSContext context) {
		tlsContext = context;
    }

    public SocketAgent() {
		this(null);
    }

	public Executor make() {
		return this;
    }

    /**
     * HTTP connections are not registered with the selector; select polls each one on every pass
     * and drops those that become invalid.
     */
    public Connection connectHttp(HttpClient client, String url, ConnectionHandler connectionHandler) {
		HttpConnection connection = new HttpConnection(client, this, this, connectionHandler, url, 16*1024);
		httpConnections.add(connection);
		return connection;
    }

	private static void close(Channel c) {
		try {
			c.close();
		} catch (Exception e) {
			/* ignore */
		}
	}

	private static SelectionKey register(SelectableChannel c, Selector s, int interests, Object attachment) throws IOException {
		return c.register(s, interests, attachment);
	}

	/**
	 * Uses the agent itself as the executor and 16*1024 = 16384-byte buffers.
	 */
	public Connection connect(int flags, String host, int port, ConnectionHandler connectionHandler) throws IOException {
		return connect(flags, host, port, connectionHandler, this, 16*1024);
	}

    public Connection connect(int flags, String host, int port, ConnectionHandler connectionHandler, Executor taskHandler, int bufferSize) throws IOException {
		// The selector is opened lazily under the lock so concurrent first connects open only one.
		synchronized (this) {
            if (selector == null) {
                selector = Selector.open();
            }
		}
		SocketAddress address = new InetSocketAddress(host, port);
		Channel channel = null;
		
		Connection connection = null;
		try {
			// flag 2: datagram
			if ((flags & 2) != 0) {
				DatagramChannel c = DatagramChannel.open();
				channel = c;
				c.configureBlocking(false);
				// A connected datagram channel can send immediately, so it starts interested in
				// OP_WRITE.
				int interests = SelectionKey.OP_WRITE;
				// flag 4: multicast
				if ((flags & 4) != 0) {
					throw new UnsupportedOperationException("Multicast not supported");
				}
				c.connect(address);
				connection = makeConnection(address, flags, connectionHandler, taskHandler, true, bufferSize);
				SelectionKey key = register(c, selector, interests, new ConnectionState(connection, connectionHandler));
				connection.init(key);
			} else {
				SocketChannel c = SocketChannel.open();
				channel = c;
				c.configureBlocking(false);
				// A non-blocking connect returns true only when it completes at once; otherwise
				// the key waits on OP_CONNECT and select2 finishes the connect.
				boolean connected = c.connect(address);
				connection = makeConnection(address, flags, connectionHandler, taskHandler, true, bufferSize);
				SelectionKey key = register(c, selector, (connected ? SelectionKey.OP_WRITE : SelectionKey.OP_CONNECT), new ConnectionState(connection, connectionHandler));
				connection.init(key);
			}
		} catch (Exception e) {
			if (connection != null) {
				connection.dispose();
			}
			if (channel != null) {
				close(channel);
			}
			connectionHandler.handleException(e);
			connection = null;
		}
		return connection;
	}

	public void alert() {
		synchronized (this) {
            alerted = true;
            if (waiting) {
                notifyAll();
            } else if (selector != null) {
                selector.wakeup();
            }
		}
	}

	@Override
	public void execute(Runnable task) {
		synchronized (this) {
			tasks.add(task);
			// Only the task that makes the queue non-empty alerts; three execute calls before
			// select runs produce one alert.
			if (tasks.size() == 1) {
				alert();
			}
		}
	}

	/**
	 * Blocks up to interval ms (0 blocks until a key is ready or wakeup is called) and returns the
	 * number of keys selected before they are processed.
	 */
	private int select2(long interval) throws IOException {
		selector.select(interval);
		int count = selector.selectedKeys().size();
		for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext();) {
			SelectionKey key = it.next();
			// The selector never clears its selected set, so each key must be removed or it would
			// be handled again on the next pass.
			it.remove();
			Util.expect(key.readyOps() != 0);
			if (key.isConnectable()) {
				ConnectionState s = (ConnectionState)key.attachment();
				boolean connected = false;
				try {
					// On success the key switches to OP_WRITE; if the connect is still pending it
					// keeps waiting on OP_CONNECT.
					if (((SocketChannel)key.channel()).finishConnect()) {
						key.interestOps(SelectionKey.OP_WRITE);
						connected = true;
					} else {
						key.interestOps(SelectionKey.OP_CONNECT);
					}
				} catch (Exception e) {
					if (key.channel().isOpen()) {
						key.channel().close();
					}
					s.getConnectionHandler().handleException(e);
				} finally {
					// A connect failure closes the channel, so the connection is disposed here as
					// well.
					if (!key.channel().isOpen()) {
						s.getConnection().dispose();
					}
				}
				// a completed connect still goes on to the read/write check below
				if (!connected) {
					continue;
				}
			}
			if (key.isReadable() || key.isWritable()) {
				// Clearing interests stops the selector reporting this key while the connection
				// works on its own executor; the connection re-arms it later through
				// SelectUtil.setInterests.
				key.interestOps(0);
				((ConnectionState)key.attachment()).getConnection().alert();
			} else if (key.isAcceptable()) {
				ListenState s = (ListenState)key.attachment();
				SocketChannel channel = null;
				Connection connection = null;
				// Each accepted socket gets its own handler and executor from the listen state's
				// factories, is built as the server side with no address, and starts on OP_READ.
				ConnectionHandler connectionHandler = s.getConnectionHandlerFactory().make();
				Executor taskHandler = s.getTaskHandlerFactory().make();
				try {
					channel = ((ServerSocketChannel) key.channel()).accept();
					channel.configureBlocking(false);
					connection = makeConnection(null, s.getFlags(), connectionHandler, taskHandler, false, s.getBufferSize());
					SelectionKey key2 = channel.register(selector, SelectionKey.OP_READ, new ConnectionState(connection, connectionHandler));
					connection.init(key2);
				} catch (Exception e) {
					if (connection != null) {
						connection.dispose();
					}
					if (channel != null && channel.isOpen()) {
						channel.close();
					}
					connectionHandler.handleException(e);
				}
			}
		}
		return count;
	}

	/**
	 * With no registered channels, sleeps on the monitor up to interval ms unless an alert is
	 * pending (wait(0) sleeps until notified) and returns 0; otherwise returns select2's count.
	 */
	public int select(long interval) throws IOException, InterruptedException {
		int count;
		if (selector == null || selector.keys().isEmpty()) {
			count = 0;
			synchronized (this) {
				if (alerted) {
					alerted = false;
				} else {
					waiting = true;
					try {
						wait(interval);
					} finally {
						waiting = false;
					}
				}
			}
		} else {
			count = select2(interval);
		}
		// HTTP connections are polled on every call, whether or not any key was ready.
		for (Iterator<HttpConnection> it = httpConnections.iterator(); it.hasNext();) {
			HttpConnection c = it.next();
			if (c.isValid()) {
				c.callHandleSelection();
			} else {
				it.remove();
				c.dispose();
			}
		}
		runTasks();
		return count;
	}

	/**
	 * Moves each batch due at or before now into tasks, then hands out the whole list and starts a
	 * new one; null means nothing to run. With now=1000 and keys 900, 1000 and 1500, the first two
	 * batches move and 1500 stays.
	 */
	private synchronized List<Runnable> getTasks() {
		long now = Clock.lastKnownTimeMillis();
		if (!waitingTasks.isEmpty()) {
			Iterator<Long> it = waitingTasks.keySet().iterator();
			while(it.hasNext()) {
				long currKey = it.next();
				if (currKey > now) {
					break;
				} else {
					tasks.addAll(waitingTasks.get(currKey));
					it.remove();
				}
			}
		}
		List<Runnable> tasks2;
		if (!tasks.isEmpty()) {
			tasks2 = tasks;
			tasks = new ArrayList<Runnable>();
		} else {
			tasks2 = null;
		}
		return tasks2;
	}

	/**
	 * Repeats until getTasks returns null, so tasks queued by running tasks also run in this call;
	 * a RuntimeException is logged and the remaining tasks still run.
	 */
	private void runTasks() {
		while (true) {
			List<Runnable> mine = getTasks();
			if (mine == null) {
				return;
			}
			for (Runnable task : mine) {
				try {
					task.run();
				} catch (RuntimeException e) {
					LOG.log(Level.WARNING, null, e);
				}
			}
		}
	}

	/**
	 * Flag bits are 1 for TLS, 2 for datagram and 4 for multicast. With TLS the handler is wrapped
	 * in a TLSHandler and the connection uses the machine's network buffers, so it carries
	 * encrypted bytes; flags=3 gives DTLS with the Timer, flags=1 gives TLS with no timer. Without
	 * TLS, two heap buffers of bufferSize are allocated.
	 */
	private Connection makeConnection(SocketAddress address, int flags, ConnectionHandler handler, Executor taskHandler, boolean asClient, int bufferSize) {
        ByteBuffer in;
        ByteBuffer out;
		// flag 1: TLS, flag 2: datagram, flag 4: multicast
		if ((flags & 1) != 0) {
			if (tlsContext == null) {
				throw new RuntimeException("TLS requested, but no context specified");
			}
			if ((flags & 4) != 0) {
				throw new RuntimeException("cannot support TLS on multicast connections");
			}
			TLSMachine machine = tlsContext.makeMachine(
					(flags & 2) != 0 ? TLSMachine.Method.DTLS : TLSMachine.Method.TLS,
					asClient ? TLSMachine.Mode.Client : TLSMachine.Mode.Server,
                    bufferSize,
							null,
							null
					);
            handler = new TLSHandler(handler, machine, ((flags & 2) != 0 ? Timer : null));
			in = machine.group().netIn;
			out = machine.group().netOut;
		} else {
			in = ByteBuffer.allocate(bufferSize);
			out = ByteBuffer.allocate(bufferSize);
		}
        return ((flags & 4) != 0)
				? new MulticastConnection(address, handler, taskHandler, in, out)
				: new SocketConnection(handler, taskHandler, this, in, out);
    }

	/**
	 * Each registered channel is closed, and its connection is disposed in a finally block even
	 * when the close throws; HTTP connections are disposed afterwards.
	 */
	public void close() throws IOException {
		if (selector != null && selector.isOpen()) {
			for (SelectionKey key: selector.keys()) {
				try {
					if (key.channel().isOpen()) {
						key.channel().close();
					}
				} finally {
					Object a = key.attachment();
					if (a instanceof ConnectionState) {
						((ConnectionState) a).getConnection().dispose();
                    }
                }
            }
			selector.close();
        }
		for (Iterator<HttpConnection> it = httpConnections.iterator(); it.hasNext();) {
			HttpConnection c = it.next();
			it.remove();
			c.dispose();
		}
	}

	@Override
	public synchronized void scheduleTask(final Runnable task, final int delayInMillis) {
		final long runTime = Clock.lastKnownTimeMillis() + delayInMillis;
		if (waitingTasks.containsKey(runTime)) {
			waitingTasks.get(runTime).add(task);
		} else {
			ArrayList<Runnable> taskArray = new ArrayList<Runnable>();
			taskArray.add(task);
			waitingTasks.put(runTime, taskArray);
		}
	}
}
