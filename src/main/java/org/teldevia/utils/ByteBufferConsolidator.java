/*
 * Accumulates incoming buffers into one growing buffer kept ready for reading, so callers can
 * parse across chunk boundaries and use begin and rollback to return to a point.
 */
package org.teldevia.utils;

import java.nio.ByteBuffer;

public class ByteBufferConsolidator {
    private ByteBuffer buf = ByteBuffer.allocate(0);

    public void add(ByteBuffer bb) {
        // compact also discards any mark that begin set.
        buf.compact();
        if (buf.remaining() < bb.remaining()) {
            buf.flip();
            // Example: 6 unread bytes in capacity 8 plus 4 incoming give a new capacity of max(16,
            // 10) = 16.
            buf = ByteBuffer.allocate(Math.max(buf.capacity() * 2, buf.remaining() + bb.remaining())).put(buf);
        }
        buf.put(bb);
        buf.flip();
    }

    public int remaining() {
        return buf.remaining();
    }

    public void discard(int amount) {
        buf.position(buf.position() + amount);
    }

    public void begin() {
        buf.mark();
    }

    public void commit() {
    }

    public void rollback() {
        buf.reset();
    }

    public int getUnsignedShort() {
        return buf.getShort() & 0xffff;
    }

    public void get(byte[] ba) {
        buf.get(ba);
    }
}
