/*
 * Keeps the whiteboard drawings of each context so SlideMachine can redraw them over the slide on
 * every update. Each context holds a map from id to drawable, for named lines and glyphs, and a
 * list of pending segments that setLineID turns into a named line. Coordinates are shifted by
 * offsets computed from the machine's current width and height. The same offsets are used when
 * drawing and when computing the rectangles returned for repainting. Glyph images are loaded
 * through the client once per type and cached.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.nat.util.Entry;
import com.ixdero.nat.util.TreeMap;
import com.ixdero.nat.util.TreeSet;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class WhiteboardJournal {

    private static final Logger log = Logger.getLogger(WhiteboardJournal.class.getName());
    private final Machine machine;
    private final ShareMachine shareMachine;
    /**
     * One Context per context id, created on first use by getContext; clear drops them all.
     */
    private final TreeMap<Integer, Context> contexts;
    private final TreeMap<Byte, Surface.Image> glyphs;

    public WhiteboardJournal(Machine machine, ShareMachine shareMachine) {
        this.machine = machine;
        this.shareMachine = shareMachine;
        this.contexts = new TreeMap<Integer, Context>();
        this.glyphs = new TreeMap<Byte, Surface.Image>();
    }

    public void drawContexts(Surface surface) {
        // The offsets are recomputed for each context from the machine's size at draw time.
        for (Entry<Integer, Context> entry : contexts) {
            entry.value().drawOn(surface, calcXOffset(), calcYOffset());
        }
    }

    public Context getContext(int contextID) {
        // Every lookup creates a missing context, so erase or getGlyphClip on an unknown context
        // leave an empty one behind.
        Context context = contexts.get(contextID);
        if (context == null) {
            contexts.set(contextID, context = new Context());
        }
        return context;
    }

    public Surface.Image getGlyph(byte type, Surface surface) {
        // On the first request for a type, loads pointer-cursor-<type>.png through the client and
        // throws if it returns null; later requests reuse the cached image.
        Surface.Image glyph = glyphs.get(type);
        if (glyph == null) {
            String name = "pointer-cursor-" + type + ".png";
            glyph = shareMachine.client().loadImage(name);
            if (glyph == null) {
                throw new RuntimeException("can't find " + name);
            }
            glyphs.set(type, glyph);
        }
        return glyph;
    }

    public Rectangle addLineSegment(int contextID, byte type, int color, byte radius, int x1, int y1, int x2, int y2) {
        Segment segment = new Segment(color, radius, x1, y1, x2, y2);
        getContext(contextID).segments.add(segment);
        return segment.clip(calcXOffset(), calcYOffset());
    }

    public Rectangle addGlyph(int contextID, int id, byte type, int x, int y) {
        Glyph glyph = new Glyph(type, x, y);
        // Replaces any drawable already stored under the same id in that context.
        getContext(contextID).map.set(id, glyph);
        return glyph.clip(calcXOffset(), calcYOffset());
    }

    // turn the pending segments of a context into a named line
    public void setLineID(int contextID, int id) {
        Context context = getContext(contextID);
        // The pending segments go through simplify into the line, and the context gets a fresh
        // list; with nothing pending, an empty line is stored.
        Line line = new Line(context.segments);
        context.segments = new ArrayList<Segment>();
        context.map.set(id, line);
    }

    public Rectangle erase(int contextID, int id) {
        Rectangle clip = null;
        // Only named lines and glyphs can be erased; pending segments stay, and an unknown id
        // returns null.
        Drawable drawable = getContext(contextID).map.remove(id);
        if (drawable != null) {
            clip = drawable.clip(calcXOffset(), calcYOffset());
        }
        return clip;
    }

    public Rectangle getGlyphClip(int contextID, int id, int x, int y) {
        Rectangle clip = null;
        Context context = getContext(contextID);
        // The id must name a glyph, since a Line stored under it makes this cast throw; the
        // returned area is the glyph's stored position, not x and y.
        Glyph glyph = (Glyph) context.map.get(id);
        if (glyph != null) {
            clip = glyph.clip(calcXOffset(), calcYOffset());
        }
        return clip;
    }

    public Rectangle moveGlyph(int contextID, int id, int x, int y) {
        Rectangle clip = null;
        Context context = getContext(contextID);
        Glyph glyph = (Glyph) context.map.get(id);
        if (glyph != null) {
            // A Glyph's fields are final, so a move stores a new Glyph of the same type under the
            // same id.
            context.map.set(id, glyph = new Glyph(glyph.type, x, y));
            clip = glyph.clip(calcXOffset(), calcYOffset());
        }
        return clip;
    }

    public void clear() {
        contexts.clear();
    }

    // offset that centers the 960x720 whiteboard space on the image
    private int calcXOffset() {
        // Example: a 1024x768 image gives an x offset of -((960-1024)/2) = 32 and a y offset of
        // -((720-768)/2) = 24, shifting drawings right and down; an image smaller than 960x720
        // gives negative offsets.
        return -((960 - machine.width()) / 2);
    }

    private int calcYOffset() {
        return -((720 - machine.height()) / 2);
    }

    interface Drawable {

        void drawOn(Surface surface, int translateX, int translateY);

        Rectangle clip(int translateX, int translateY);
    }

    private static class Segment implements Drawable, Comparable<Segment> {

        private final int color;
        private final byte radius;
        private final int x1, y1;
        private final int x2, y2;

        public Segment(int color, byte radius, int x1, int y1, int x2, int y2) {
            this.color = color;
            this.radius = radius;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        public Rectangle clip(int translateX, int translateY) {
            int tx1 = x1 + translateX;
            int tx2 = x2 + translateX;
            int ty1 = y1 + translateY;
            int ty2 = y2 + translateY;
            // Bounding box of the endpoints grown by radius on every side. Example:
            // (10,10)-(30,20) with radius 2 and no offset gives x 8, y 8, width 24, height 14.
            return new Rectangle(Math.min(tx1, tx2) - radius, Math.min(ty1, ty2) - radius,
                    Math.max(tx1, tx2) - Math.min(tx1, tx2) + radius * 2,
                    Math.max(ty1, ty2) - Math.min(ty1, ty2) + radius * 2);
        }

        public void drawOn(Surface s, int translateX, int translateY) {
            s.setColor(color);
            s.drawLine(radius, x1 + translateX, y1 + translateY, x2 + translateX, y2 + translateY);
        }

        public int compareTo(Segment s) {
            // Orders by x1, y1, x2, then y2 only, so the TreeSet in simplify treats segments with
            // equal endpoints as duplicates whatever their colour and radius.
            int d = x1 - s.x1;
            if (d == 0) {
                d = y1 - s.y1;
                if (d == 0) {
                    d = x2 - s.x2;
                    if (d == 0) {
                        d = y2 - s.y2;
                    }
                }
            }
            return d;
        }
    }

    private static class Line implements Drawable {

        private final List<Segment> segments;

        public Line(List<Segment> segments) {
            this.segments = simplify(segments);
        }

        public Rectangle clip(int translateX, int translateY) {
            // Union of every segment's clip, starting from a zero-size rectangle at the origin.
            Rectangle r = new Rectangle(0, 0, 0, 0);
            for (Segment s : segments) {
                r = r.union(s.clip(translateX, translateY));
            }
            return r;
        }

        // draws the segments as one path using the first segment's color and radius
        public void drawOn(Surface s, int translateX, int translateY) {
            List<Integer> coordinates = new ArrayList<Integer>(segments.size() * 2 + 2);
            int radius = 0;
            for (Segment seg : segments) {
                // A radius of 0 means no segment has been taken yet: the first one adds its start
                // point, and every segment then adds its end point.
                if (radius == 0) {
                    radius = seg.radius;
                    s.setColor(seg.color);
                    coordinates.add(seg.x1 + translateX);
                    coordinates.add(seg.y1 + translateY);
                }
                coordinates.add(seg.x2 + translateX);
                coordinates.add(seg.y2 + translateY);
            }
            s.drawPath(radius, coordinates);
        }
    }

    private class Glyph implements Drawable {

        private final byte type;
        private final int x;
        private final int y;

        public Glyph(byte type, int x, int y) {
            this.type = type;
            this.x = x;
            this.y = y;
        }

        public Rectangle clip(int translateX, int translateY) {
            Surface.Image image = getGlyph(type, null);
            // The area is the glyph image's size placed at the glyph's position plus the offset.
            return image != null
                    ? new Rectangle(x + translateX, y + translateY,
                    image.getWidth(), image.getHeight())
                    : Rectangle.Empty;
        }

        public void drawOn(Surface s, int translateX, int translateY) {
            s.draw(getGlyph(type, s), x + translateX, y + translateY, 0);
        }
    }

    /**
     * Per-context state, drawn in this order: stored drawables in map iteration order, then
     * pending segments, then pointer if set.
     */
    private static class Context {

        public Glyph pointer;
        public TreeMap<Integer, Drawable> map = new TreeMap<Integer, Drawable>();
        public List<Segment> segments = new ArrayList<Segment>();

        public void drawOn(Surface surface, int translateX, int translateY) {
            for (Entry<Integer, Drawable> entry : map) {
                entry.value().drawOn(surface, translateX, translateY);
            }
            if (segments.size() > 0) {
                // Pending segments are drawn on every update as a temporary Line, simplified but
                // not stored.
                new Line(segments).drawOn(surface, translateX, translateY);
            }
            if (pointer != null) {
                pointer.drawOn(surface, translateX, translateY);
            }
        }
    }

    // drops duplicate segments, keeping the first occurrence order
    private static List<Segment> simplify(List<Segment> segments) {
        // Example: segments A, B, A yield A, B.
        TreeSet<Segment> set = new TreeSet<Segment>();
        List<Segment> list = new ArrayList<Segment>(segments.size());
        for (Segment s : segments) {
            if (!set.contains(s)) {
                set.set(s);
                list.add(s);
            }
        }
        return list;
    }
}
