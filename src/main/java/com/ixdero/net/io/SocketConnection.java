/*
 * Drives one non-blocking stream or datagram channel through a ConnectionHandler by moving bytes
 * between the channel and two buffers. The selector side calls alert, which queues
 * callHandleSelection on the connection's executor; handleSelection then loops reading into in,
 * letting handler.process consume in and fill out, and writing out, until a pass moves neither
 * buffer, then re-arms the key. Between passes in holds unread bytes from position to limit, while
 * out holds bytes 0..position waiting to be sent. finish and dispose also run on that executor,
 * and an invalid key after a pass leads to handler.dispose.
 */
package com.ixdero.net.io;

import com.ixdero.nat.io.NIOUtil;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketConnection implements Connection {
	private final static Logger log = Logger.getLogger("SocketConnection");

    /**
     * Set by finish; once out drains, handleSelection closes the channel.
     */
    private boolean finished;

    private final ConnectionHandler handler;
    private final Executor connectionTaskHandler;
    private final Executor selectionTaskHandler;

    /**
     * Set by init; alert and callHandleSelection require it to be non-null.
     */
    private SelectionKey key;

    /**
     * Volatile because alert runs on the selector side while the queued task clears it; repeated
     * alerts before that task runs queue a single task.
     */
    private volatile boolean alerted;
    private final ByteBuffer in;
    private final ByteBuffer out;

    private boolean verboseNetworkLogging;
    private int activity;

    /**
     * Positions saved by save, against which diff and debug measure a step.
     */
    private int inPosition;
    private int outPosition;

    /**
     * The limit of in is set to 0 so it starts with no unread bytes.
     */
    public SocketConnection(final ConnectionHandler handler, final Executor connectionTaskHandler, final Executor selectionTaskHandler,
            final ByteBuffer in, final ByteBuffer out) {
		this.handler = handler;
		this.connectionTaskHandler = connectionTaskHandler;
        this.selectionTaskHandler = selectionTaskHandler;
        this.in = in;
        this.out = out;
        ((Buffer) in).limit(0);
    }

    public void init(SelectionKey key) {
        this.key = key;
		handler.init(this, in, out);
    }

    /**
     * The first call marks the connection finished and forces a pass; the channel is closed once
     * out is empty.
     */
    public void finish() {
        connectionTaskHandler.execute(new Runnable() {
            @Override public void run() {
                if (!finished) {
                    finished = true;
                    callHandleSelection();
                }
            }
        });
    }

    public void alert() {
		if (key == null) {
            log.severe("Alert called with a null key, " + toString());
            throw new RuntimeException();
        }
        if (!alerted) {
			alerted = true;
			connectionTaskHandler.execute(new Runnable() {
				public void run() {
					alerted = false;
					callHandleSelection();
				}
            });
        }
    }

    /**
     * A failure closes the channel and is logged, and a reset by peer is logged as one line
     * without a stack trace. Closing a channel cancels its key, so the finally block then disposes
     * the handler immediately.
     */
    private void callHandleSelection() {
        try {
			handleSelection();
        } catch (Exception e) {
            if (key.channel().isOpen()) {
                try {
                    key.channel().close();
                } catch (Exception e2) {
                    log.log(Level.WARNING, null, e);
                }
            }
            if (e instanceof IOException && "Connection reset by peer".equals(e.getMessage())) {
                log.log(Level.WARNING, e.toString());
            } else {
                log.log(Level.WARNING, null, e);
            }
        } finally {
            if (!key.isValid()) {
                disposeNow();
            }
        }
    }

    private void handleSelection() throws Exception {
        Adapter c = makeAdapter(key.channel());
        if (c.isOpen() && c.isConnected()) {
			boolean progress = true;
			while (progress) {
				progress = false;
				// Reads only when in is not completely full of unread bytes. compact, then flip,
				// bracket the read so new bytes land after the unread ones and in returns to read
				// mode; a read of -1 means end of stream and closes the channel.
				if (in.remaining() < in.capacity() && c.isOpen()) {
                    NIOUtil.compact(in);
                    save();
                    int count;
                    while ((count = c.read(in)) > 0) {
                        /* keep reading */ }
                    if (count < 0) {
                        c.close();
                    }
                    progress |= diff();
                    ((Buffer) in).flip();
                    debug("net read");
                }
				// Fresh snapshot so that anything the handler consumes from in or writes to out
				// counts as progress.
				save();
                handler.process();
				progress |= diff();
				debug("app handle");
				// Writes until the channel accepts nothing more; compacting out keeps any unsent
				// bytes at its front for the next pass.
				if (c.isOpen() && out.position() > 0) {
                    save();
                    ((Buffer) out).flip();
                    while (c.write(out) > 0) {
                        /* keep writing */ }
                    NIOUtil.compact(out);
                    progress |= diff();
					debug("net write");
                }
				// The loop ends after a pass where no read arrived, the handler consumed and
				// produced nothing, and nothing could be written.
				if (progress) {
					activity++;
                }
            }
            // OP_READ is requested while in has room and OP_WRITE while bytes are pending or the
            // handler asks; a finished connection with an empty out is closed instead. With ops 0
            // the key keeps the cleared interests set by the agent.
            if (c.isOpen()) {
                int ops = 0;
                if (in.remaining() < in.capacity()) {
                    ops |= SelectionKey.OP_READ;
                }
                if (out.position() > 0 || handler.wantWrite()) {
                    ops |= SelectionKey.OP_WRITE;
                }
                if (finished && out.position() == 0) {
                    log.warning("closing channel");
                    key.channel().close();
                } else if (ops != 0) {
                    SelectUtil.setInterests(key, ops, selectionTaskHandler);
                }
			}
		}
	}

	private void save() {
		inPosition = in.position();
		outPosition = out.position();
    }

	private boolean diff() {
		return (inPosition != in.position() || outPosition != out.position());
    }

    /**
     * Logs only when verboseNetworkLogging is set; the figures are the saved positions minus the
     * current ones.
     */
    private void debug(String prefix) {
        if (verboseNetworkLogging) {
            log.warning("DEBUG: " + prefix + ": in: " + (inPosition - in.position()) + "; out: " + (outPosition - out.position()));
        }
    }

	public void close() throws IOException {
		key.channel().close();
    }

    /**
     * Runs handler.dispose on the same executor as processing instead of on the caller's thread.
     */
    public void dispose() {
        connectionTaskHandler.execute(new Runnable() {
            @Override
            public void run() {
                disposeNow();
            }
        });

    }

    private void disposeNow() {
        handler.dispose();
    }

    /**
     * Lets one read/write loop serve both stream and datagram channels.
     */
    private static interface Adapter {
        public boolean isOpen();
        public boolean isConnected();
        public int read(ByteBuffer b) throws IOException;
        public int write(ByteBuffer b) throws IOException;
        public void close() throws IOException;
    }

    private static class SocketAdapter implements Adapter {
        private final SocketChannel channel;
        public SocketAdapter(SocketChannel channel) {
            this.channel = channel;
        }
        public boolean isOpen() {
            return channel.isOpen();
        }
        public boolean isConnected() {
            return channel.isConnected();
        }
        public int read(ByteBuffer b) throws IOException {
            return channel.read(b);
        }
        public int write(ByteBuffer b) throws IOException {
            return channel.write(b);
        }
        public void close() throws IOException {
            channel.close();
        }
    }

    private static class DatagramAdapter implements Adapter {
        private final DatagramChannel channel;
        public DatagramAdapter(DatagramChannel channel) {
            this.channel = channel;
        }
        public boolean isOpen() {
            return channel.isOpen();
        }
        public boolean isConnected() {
            return channel.isConnected();
        }
        public int read(ByteBuffer b) throws IOException {
            return channel.read(b);
        }
        public int write(ByteBuffer b) throws IOException {
            return channel.write(b);
        }
        public void close() throws IOException {
            channel.close();
        }
    }

    /**
     * Any channel other than a SocketChannel is cast to DatagramChannel, so another channel type
     * would throw ClassCastException.
     */
    public static Adapter makeAdapter(Channel c) {
        return (c instanceof SocketChannel)
                ? new SocketAdapter((SocketChannel) c)
                : new DatagramAdapter((DatagramChannel) c);
    }
}
