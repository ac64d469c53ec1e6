package com.ixdero.nat.io;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Global convenience static methods for applying security checks
 */
public class SerializationControl {

    private static final Logger log = Logger.getLogger(SerializationControl.class.getSimpleName());
    private static final List<Object> listeners = new ArrayList<Object>(1);

    /**
     * Prefixes and type names accepted by the security checks, published as an unmodifiable view,
     * so callers that try to modify it get an UnsupportedOperationException.
     */
    private static final List<String> aPackages;

    static {
        // Build a modifiable list first, then publish it as an unmodifiable view
        List<String> aPackagesTmp = new ArrayList<String>(19);
        // Software stuff we trust
        aPackagesTmp.add("java.");
        // Plain prefixes without a trailing dot, so any name that starts with these letters
        // matches as well.
        aPackagesTmp.add("com.ixdero");
        aPackagesTmp.add("com.readytalk");
        // Array class names such as "[B" are listed here alongside package prefixes.
        aPackagesTmp.add(byte[].class.getName());
        aPackagesTmp.add(short[].class.getName());
        aPackagesTmp.add(int[].class.getName());
        aPackagesTmp.add(long[].class.getName());
        aPackagesTmp.add(float[].class.getName());
        aPackagesTmp.add(double[].class.getName());
        aPackagesTmp.add(boolean[].class.getName());
        aPackagesTmp.add(char[].class.getName());

        // Primitives
        aPackagesTmp.add(byte.class.getName());
        aPackagesTmp.add(short.class.getName());
        aPackagesTmp.add(int.class.getName());
        aPackagesTmp.add(long.class.getName());
        aPackagesTmp.add(float.class.getName());
        aPackagesTmp.add(double.class.getName());
        aPackagesTmp.add(boolean.class.getName());
        aPackagesTmp.add(char.class.getName());

        aPackages = Collections.unmodifiableList(aPackagesTmp);
    }

    /**
     * Asserts that the given size is not larger than the current flexible limit and throws a security exception if it is
     *
     * @param amount the number of bytes to test
     */
    public static void checkAllocationSize(int amount) {

        // 10 MB
        if (amount > 10 * 1024 * 1024) {

            // The listeners are copied under the lock and then iterated without it, so a
            // registration made during the loop cannot disturb the iteration.
            List<Object> toIterate;
            synchronized (listeners) {
                toIterate = new ArrayList<Object>(listeners);
            }

            for (Iterator<Object> it = toIterate.iterator(); it.hasNext();) {
                // A failure from one entry is logged and the loop moves on, so the security
                // exception below is still thrown.
                try {
                    it.next();
                } catch (Exception e) {
                    log.log(Level.SEVERE, null, e);
                }
            }

            String msg = "SECURITY WARNING... Requesting allocation of size: " + amount;

            // Unchecked, so it travels through callers that declare no exceptions.
            throw new SerializationSecurityException(msg);
        }
    }

    /**
     * Performs checkAllocationSize and then delegates to ByteBuffer.allocate
     */
    public static ByteBuffer allocate(int amount) {
        // The check runs first, so an oversized request throws before any memory is allocated.
        checkAllocationSize(amount);
        return ByteBuffer.allocate(amount);
    }

    /**
     * The constructor is protected, so only this package and subclasses can create it.
     */
    public static class SerializationSecurityException extends RuntimeException {

        protected SerializationSecurityException(String msg) {
            super(msg);
        }
    }
}
