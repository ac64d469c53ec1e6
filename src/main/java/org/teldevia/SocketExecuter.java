/*
 * Polls one selector for many client channels from a repeating scheduler task, reading ready data
 * into each client and then flushing its queued writes. Each read is copied out of one shared 64
 * KiB buffer, handed to the client, and followed by the client's read callback. A client whose
 * unread backlog passes its maximum has read interest cleared, and addReader restores it.
 * Registration and interest changes run as scheduler tasks, not on the caller's thread.
 */
package org.teldevia;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threadly.concurrent.SimpleSchedulerInterface;

/**
 * Runs short non-blocking select steps on the given scheduler, which stays free for other tasks.
 */
public class SocketExecuter implements SocketExecuterInterface {
    private static final Logger log = LoggerFactory.getLogger(SocketExecuter.class);
    private final SimpleSchedulerInterface scheduler;
    private final Selector selector;
    private final ByteBuffer readBuffer = ByteBuffer.allocate(65536);

    public SocketExecuter(SimpleSchedulerInterface scheduler) throws IOException {
        this.scheduler = scheduler;
        selector = Selector.open();
    }

    public void start() {
        // Starts at once and repeats with a delay of 5 after each step ends, so steps of one
        // executer never overlap.
        scheduler.scheduleWithFixedDelay(this::step, 0, 5);
    }

    public void addClient(final Client client) {
        client.setSocketExecuter(this);
        scheduler.execute(() -> {
            try {
                client.getChannel().register(selector, SelectionKey.OP_READ, client);
            } catch (IOException e) {
                log.info("Client closed before it was added", e);
            }
        });
    }

    @Override
    public void addReader(final Client client) {
        scheduler.execute(() -> {
            SelectionKey key = client.getChannel().keyFor(selector);
            if (key != null && key.isValid()) {
                key.interestOps(SelectionKey.OP_READ);
            }
        });
    }

    private void step() {
        try {
            selector.selectNow();
        } catch (IOException e) {
            log.error("Select failed", e);
            return;
        }
        Set<SelectionKey> ready = selector.selectedKeys();
        // Walks every registered key, not only the ready ones, so queued writes go out even for
        // clients with nothing to read.
        for (SelectionKey key : selector.keys()) {
            Client client = (Client) key.attachment();
            SocketChannel channel = (SocketChannel) key.channel();
            try {
                // The selector never clears its selected set itself; removing the key here keeps
                // it from counting as ready again next step.
                if (ready.remove(key) && key.isValid()) {
                    readBuffer.clear();
                    int n = channel.read(readBuffer);
                    if (n < 0) {
                        client.close();
                        continue;
                    }
                    client.addRead(ByteBuffer.wrap(Arrays.copyOf(readBuffer.array(), n)));
                    client.getOnRead().onRead(client);
                    if (client.getReadBufferSize() > client.getMaxBufferSize()) {
                        // Read interest stays off until the client's getRead shrinks its backlog
                        // back to the maximum and calls addReader.
                        key.interestOps(0);
                    }
                }
                while (key.isValid() && client.getWriteBufferSize() > 0) {
                    ByteBuffer bb = client.getWrite();
                    // getWrite hands back a copy of the head buffer, so the count written must be
                    // reported back to advance the real queue.
                    client.reduceWrite(channel.write(bb));
                    // Bytes left in the head mean the socket took all it could; the rest waits for
                    // a later step.
                    if (bb.hasRemaining()) {
                        break;
                    }
                }
            } catch (IOException e) {
                log.info("Closing client " + client.getClientName(), e);
                try {
                    client.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
