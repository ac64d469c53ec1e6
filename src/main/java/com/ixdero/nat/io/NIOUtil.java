package com.ixdero.nat.io;

import java.nio.ByteBuffer;

public abstract class NIOUtil {

    /**
     * As ByteBuffer.compact: the unread bytes move to the front, and the buffer is left for
     * writing after them.
     */
    public static ByteBuffer compact(ByteBuffer buffer) {
        return buffer.compact();
    }

    /**
     * Copies as much of from as fits into to, advancing both; returns the count.
     */
    public static int copy(ByteBuffer from, ByteBuffer to) {
        int n = Math.min(from.remaining(), to.remaining());
        // The duplicate shares the bytes but has its own limit, so capping it leaves from's limit
        // untouched.
        ByteBuffer slice = from.duplicate();
        slice.limit(slice.position() + n);
        to.put(slice);
        // put moved only the duplicate, so from is advanced here by the same count.
        from.position(from.position() + n);
        return n;
    }
}
