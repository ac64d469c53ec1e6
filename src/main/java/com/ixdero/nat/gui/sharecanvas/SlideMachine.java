/*
 * Renders the current slide, or an overlay image when one is set, onto a scaled surface and draws
 * the whiteboard journal on top. Pushed resources are loaded through the ShareMachine client, and
 * a loaded image is shown only if no newer resource was pushed meanwhile. Whiteboard events from
 * contexts other than the local one are recorded in the WhiteboardJournal, which returns the
 * affected rectangle. That rectangle is added to the surface clip before listeners are told to
 * repaint; update then paints and resets the clip to empty.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.nat.logic.share.SlideListener;
import com.ixdero.nat.logic.share.WhiteboardListener;
import com.ixdero.nat.util.CallbackAdapter;
import com.ixdero.shared.xmlrpc.Resource;

import java.util.logging.Logger;

public class SlideMachine implements Machine, SlideListener, WhiteboardListener {

    private static final Logger log = Logger.getLogger(SlideMachine.class.getName());
    /**
     * Name of the most recently pushed resource; a load that finishes for an older name is
     * dropped.
     */
    private String currentSlideId;
    private Surface.Image overlay;
    private Surface.Image slide;
    /**
     * Reused across updates until the image's logical size or the scaled target size changes;
     * reset disposes it.
     */
    private Surface surface;
    private final ShareMachine machine;
    private final WhiteboardJournal whiteboardJournal;

    public SlideMachine(ShareMachine machine) {
        this.machine = machine;
        this.whiteboardJournal = new WhiteboardJournal(this, machine);
    }

    public void init() {
    }

    public void reset() {
        if (surface != null) {
            surface.dispose();
            surface = null;
        }
    }

    public int width() {
        // -1 means no image yet, in which case update returns null.
        return image() == null ? -1 : image().getWidth();
    }

    public int height() {
        return image() == null ? -1 : image().getHeight();
    }

    private Surface.Image image() {
        return overlay != null ? overlay : slide;
    }

    public Surface update() {
        boolean newSurface = false;
        Surface retSurface = null;
        if (image() != null) {
            // Scales up with the aspect preserved. Example: a 960x720 slide, if the client reports
            // 1920x1200, keeps h2=1200 because 1200 is not above 1440, then cuts w2 to
            // 1200*960/720 = 1600.
            Rectangle r = machine.scale(width(), height(), true, true);
            if (surface == null
                    || surface.scaledWidth() != r.width
                    || surface.scaledHeight() != r.height
                    || surface.logicalWidth() != width()
                    || surface.logicalHeight() != height()) {
                newSurface = true;
            }
            if (newSurface) {
                reset();
                surface = machine.client().makeSurface(width(), height(), r.width, r.height);
            }
            surface.beginPaint();
            try {
                // Only a newly made surface is cleared; a reused one is painted over.
                if (newSurface) {
                    surface.clear();
                }
                surface.draw(image(), 0, 0, 0);
                whiteboardJournal.drawContexts(surface);
                retSurface = surface;
            } finally {
                // The clip is reset to empty even if drawing throws, so the next repaint calls
                // build a fresh dirty area by union.
                surface.setClip(Rectangle.Empty);
                surface.endPaint();
            }
        }
        return retSurface;
    }

    private void push(Surface.Image image, String slideId) {
        if (image == null) {
            throw new NullPointerException();
        }
        // The previous slide image is flushed before it is replaced.
        if (slide != null) {
            slide.flush();
        }
        slide = image;
        repaint();
    }

    public void shareStreamPushResource(final Resource pushedResource) {
        currentSlideId = pushedResource.getName();
        machine.client().loadSlide(pushedResource, new CallbackAdapter<Surface.Image>() {
            @Override
            public void handleResult(Surface.Image image) {
                // ignore slides that were superseded while loading
                if (currentSlideId.equals(pushedResource.getName())) {
                    push(image, currentSlideId);
                }
            }
        });
    }

    public void shareStreamPrefetch(Resource slide) {
        machine.client().cacheSlide(slide);
    }

    /**
     * Marks the whole logical area dirty and notifies listeners with null rather than the surface.
     */
    private void repaint() {
        if (surface != null) {
            surface.setClip(new Rectangle(0, 0, surface.logicalWidth(), surface.logicalHeight()));
        }
        machine.repaint(null);
    }

    /**
     * Grows the dirty area by r, so several events before the next update add up to one clip.
     */
    private void repaint(Rectangle r) {
        if (surface != null) {
            surface.setClip(surface.logicalClip().union(r));
        }
        machine.repaint(surface);
    }

    public void shareStreamLine(int contextID, byte type, int color, byte radius, int x1, int y1, int x2, int y2) {
        // Segments gather in the context's pending list until shareStreamName turns them into a
        // named line.
        if (!isCurrentContext(contextID)) {
            repaint(whiteboardJournal.addLineSegment(contextID, type, color, radius, x1, y1, x2, y2));
        }
    }

    public void shareStreamGlyph(int contextID, int id, byte type, int x, int y) {
        if (!isCurrentContext(contextID)) {
            repaint(whiteboardJournal.addGlyph(contextID, id, type, x, y));
        }
    }

    public void shareStreamName(int contextID, int id) {
        if (!isCurrentContext(contextID)) {
            whiteboardJournal.setLineID(contextID, id);
        }
    }

    public void shareStreamErase(int contextID, int id) {
        if (!isCurrentContext(contextID)) {
            Rectangle clip = whiteboardJournal.erase(contextID, id);
            if (clip != null) {
                repaint(clip);
            }
        }
    }

    /**
     * Clears every context, including the local one, because unlike the other whiteboard events it
     * has no context check.
     */
    public void shareStreamClear() {
        whiteboardJournal.clear();
        repaint();
    }

    public void shareStreamMoveGlyph(int contextID, int id, int x, int y) {
        if (!isCurrentContext(contextID)) {
            // The glyph's old area is repainted before the move and its new area after, so both
            // the vacated and the newly covered regions are redrawn; an unknown id does nothing.
            Rectangle clip = whiteboardJournal.getGlyphClip(contextID, id, x, y);
            if (clip != null) {
                repaint(clip);
                clip = whiteboardJournal.moveGlyph(contextID, id, x, y);
                repaint(clip);
            }
        }
    }

    // events from the local context are already drawn locally
    private boolean isCurrentContext(int contextID) {
        return machine.client().getContext() == contextID;
    }

    public String getCurrentSlide() {
        return currentSlideId;
    }
}
