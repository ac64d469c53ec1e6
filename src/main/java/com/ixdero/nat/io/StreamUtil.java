/*
 * Static helpers for raw bytes: inflating a compressed slice, hex formatting, reading a big-endian
 * int and copying streams in chunks of at most 8192 bytes. The bounded pipe counts down a byte
 * budget and, given a null output, just discards, which is how skip works.
 */
package com.ixdero.nat.io;

import com.ixdero.nat.util.StreamWriteCallback;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Inflater;

public abstract class StreamUtil {

    public static int decompressInto(byte[] dest, byte[] data, int offset, int size, Inflater inflater) throws Exception {

        inflater.setInput(data, offset, size);

        int result = inflater.inflate(dest);

        // Resetting clears the input and state so the same Inflater can decompress the next,
        // unrelated slice; the returned count is at most dest.length.
        inflater.reset();

        return result;
    }

    public static String toHex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            int b = data[i] & 0xff;
            // High nibble first, in lowercase: the byte 0x3A becomes "3a".
            sb.append(Integer.toHexString((b & 0xf0) >> 4));
            sb.append(Integer.toHexString(b & 0xf));
        }
        return sb.toString();
    }

    /**
     * Reads 4 bytes from the stream and returns the int value they represent
     *
     * @throws java.io.IOException
     */
    public static int readIntFrom(InputStream is) throws IOException {
        int b1 = is.read(), b2 = is.read(), b3 = is.read(), b4 = is.read();

        if (b4 == -1) {
            throw new EOFException();
        }

        // Big-endian: the bytes 0x00 0x00 0x01 0x02 give 258.
        return b1 << 24 | b2 << 16 | b3 << 8 | b4;
    }

    public static int pipe(InputStream in, OutputStream out) throws IOException {
        // A bare null can't be an int, so it selects the callback overload, which copies until the
        // stream ends.
        return pipe(in, out, null);
    }

    public static int pipe(InputStream in, OutputStream out, int length) throws IOException {
        int c, size = Math.min(8192, length), remaining = length;

        byte[] buffer = new byte[size];

        // Once remaining hits 0 the read asks for 0 bytes and the loop ends; a -1 read ends it
        // early, and the return then counts only bytes copied. For example, length 20000 copies
        // 8192, 8192, then 3616.
        while (((c = in.read(buffer, 0, Math.min(size, remaining))) >= 0) && (remaining > 0)) {
            if (out != null) {
                out.write(buffer, 0, c);
            }
            remaining -= c;
        }

        return length - remaining;
    }

    /**
     * Copies the stream until it ends or the callback asks to stop.
     *
     * @throws java.io.IOException
     */
    public static int pipe(InputStream in, OutputStream out, StreamWriteCallback cb) throws IOException {

        byte[] buffer = new byte[8192];
        int c, total = 0;
        while ((c = in.read(buffer)) >= 0) {
            out.write(buffer, 0, c);
            total += c;
            // Checked after the write, so the chunk just read is written before stopping.
            if (cb != null && cb.stop) {
                break;
            }
        }
        return total;
    }

    public static long skip(InputStream is, int count) throws IOException {
        return pipe(is, null, count);
    }
}
