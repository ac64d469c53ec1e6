/*
 * Callbacks for an application-sharing stream: window and block selection, geometry values,
 * encoded data buffers, sync, mouse position, cursors and end of stream. Every method may throw
 * Exception, which ShareAdapter passes through to its own caller.
 */
package com.ixdero.nat.logic.share;

import java.nio.ByteBuffer;

public interface AppShareListener {
    public void shareStreamSetWindow(short window) throws Exception;
    public void shareStreamSetBlock(short block) throws Exception;
    public void shareStreamDispose() throws Exception;
    public void shareStreamShared(boolean v) throws Exception;
    public void shareStreamController(int id) throws Exception;
    public void shareStreamX(short v) throws Exception;
    public void shareStreamY(short v) throws Exception;
    public void shareStreamZ(short v) throws Exception;
    public void shareStreamWidth(short v) throws Exception;
    public void shareStreamHeight(short v) throws Exception;
    public void shareStreamData(byte encoding, ByteBuffer buffer) throws Exception;
    public void shareStreamSync() throws Exception;

    public void shareStreamMousePosition(short x, short y) throws Exception;

    public void shareStreamCursor(int id) throws Exception;

    /**
     * Width, height and hotspot arrive as signed bytes, so values above 127 appear negative unless
     * masked with 0xff.
     */
    public void shareStreamDefineCursor(int id, byte width, byte height, byte xHotspot, byte yHotspot, ByteBuffer buffer) throws Exception;

    public void shareStreamEOS() throws Exception;
}
