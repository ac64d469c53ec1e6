/*
 * Holds a non-blocking TCP connection with a queue of buffers to send and a queue of received
 * buffers. Each queue has its own lock and an atomic byte counter that other threads read without
 * locking. The executer drains writes through getWrite and reduceWrite and fills reads with
 * addRead. Consumers take reads with getRead, which asks the executer to resume reading once the
 * backlog falls to the maximum. close acts at most once, then calls the close callback.
 */
package org.teldevia;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TCPClient implements Client {
    protected final SocketChannel socket;
    protected String clientType = "TCP";
    protected final Deque<ByteBuffer> writeList = new ArrayDeque<ByteBuffer>();
    protected final Deque<ByteBuffer> readList = new ArrayDeque<ByteBuffer>();
    protected final AtomicInteger readBufferSize = new AtomicInteger();
    protected int maxBufferSize = 16384;
    protected volatile SocketExecuterInterface socketEx;
    private final AtomicInteger writeBufferSize = new AtomicInteger();
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile Client.Reader reader;
    private volatile Client.Closer closer;

    public TCPClient(String host, int port) throws IOException {
        // Opening with an address connects in blocking mode before the switch to non-blocking, so
        // the constructor returns only once connected.
        socket = SocketChannel.open(new InetSocketAddress(host, port));
        socket.configureBlocking(false);
    }

    public void addWrite(ByteBuffer buffer) {
        synchronized (writeList) {
            writeList.add(buffer);
            // The counter tracks bytes still to send, not buffers.
            writeBufferSize.addAndGet(buffer.remaining());
        }
    }

    @Override
    public ByteBuffer getWrite() {
        synchronized (writeList) {
            ByteBuffer bb = writeList.peek();
            // A duplicate shares content but has its own position, so a channel write moves only
            // the copy until reduceWrite applies the count.
            return bb == null ? null : bb.duplicate();
        }
    }

    @Override
    public void reduceWrite(int amount) {
        synchronized (writeList) {
            writeBufferSize.addAndGet(-amount);
            ByteBuffer bb;
            // Example: queued buffers of 5 and 10 bytes with amount 8 drop the first and move the
            // second's position by 3, leaving 7.
            while ((bb = writeList.peek()) != null && amount >= bb.remaining()) {
                amount -= bb.remaining();
                writeList.poll();
            }
            if (amount > 0) {
                bb.position(bb.position() + amount);
            }
        }
    }

    @Override
    public void addRead(ByteBuffer buffer) {
        synchronized (readList) {
            readList.add(buffer);
            readBufferSize.addAndGet(buffer.remaining());
        }
    }

    @Override
    public ByteBuffer getRead() {
        synchronized (readList) {
            ByteBuffer bb = readList.poll();
            if (bb != null) {
                int size = readBufferSize.getAndAdd(-bb.remaining());
                // size is the backlog before this take; with a maximum of 16384, taking 4000 from
                // 20000 leaves 16000 and crosses the limit, so reading resumes just once.
                if (size > maxBufferSize && size - bb.remaining() <= maxBufferSize) {
                    socketEx.addReader(this);
                }
            }
            return bb;
        }
    }

    @Override
    public Client.Reader getOnRead() {
        return reader;
    }

    public void setOnRead(Client.Reader r) {
        reader = r;
    }

    public void setOnClose(Client.Closer c) {
        closer = c;
    }

    @Override
    public int getMaxBufferSize() {
        return maxBufferSize;
    }

    @Override
    public int getReadBufferSize() {
        return readBufferSize.get();
    }

    @Override
    public int getWriteBufferSize() {
        return writeBufferSize.get();
    }

    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public void close() throws IOException {
        // compareAndSet lets only the first close shut the socket and call the closer.
        if (closed.compareAndSet(false, true)) {
            socket.close();
            if (closer != null) {
                closer.onClose(this);
            }
        }
    }

    @Override
    public void setSocketExecuter(SocketExecuterInterface se) {
        socketEx = se;
    }

    @Override
    public String getClientName() {
        return clientType;
    }

    @Override
    public SelectableChannel getChannel() {
        return socket;
    }
}
