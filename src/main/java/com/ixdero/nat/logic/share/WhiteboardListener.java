/*
 * Whiteboard drawing callbacks; most take a context number first, and ShareAdapter forwards each
 * one to its whiteboard listener field.
 */
package com.ixdero.nat.logic.share;

public interface WhiteboardListener {

    /**
     * Type and width are signed bytes, while color is a full int.
     */
    public void shareStreamLine(int context, byte type, int color, byte width, int x1, int y1, int x2, int y2) throws Exception;

    public void shareStreamGlyph(int context, int id, byte type, int x, int y) throws Exception;

    public void shareStreamName(int context, int id) throws Exception;

    public void shareStreamErase(int context, int id) throws Exception;

    public void shareStreamClear() throws Exception;

    public void shareStreamMoveGlyph(int context, int id, int x, int y) throws Exception;
}
