/*
 * Drawing target used by the slide, poll and whiteboard code. It has a logical size, in which
 * drawing coordinates and clips are given, and a separate scaled size. SlideMachine brackets its
 * drawing with beginPaint and endPaint and uses setClip to mark the area to redraw.
 */
package com.ixdero.nat.gui.sharecanvas;

import java.nio.ByteBuffer;
import java.util.List;

public interface Surface {

    void beginPaint();

    void setBackgroundColor(int color);

    void clear();

    void endPaint();

    void dispose();

    int logicalWidth();

    int logicalHeight();

    int scaledWidth();

    int scaledHeight();

    Image makeImage(int format, ByteBuffer data, int width, int height) throws Exception;

    void setClip(Rectangle clip);

    Rectangle logicalClip();

    void setColor(int color);

    void fill(Rectangle r);

    void fillOval(Rectangle r);

    void drawLine(int radius, int x1, int y1, int x2, int y2);

    void drawPath(int radius, List<Integer> coordinates);

    void draw(Image image, int x, int y, int alpha);

    void tile(Image image);

    int textWidth(String text, int fontSize);

    void drawText(String text, int fontSize, Rectangle bounds, Alignment alignment, int minFontSize);

    boolean needUpdate();

    enum Alignment {

        LEFT, CENTER, RIGHT
    }

    /**
     * Drawable image; SlideMachine calls flush on a slide before replacing it.
     */
    interface Image {

        int getWidth();

        int getHeight();

        void draw(Context context, Rectangle region, int phase);

        void flush();
    }

    interface Context {
    }
}
