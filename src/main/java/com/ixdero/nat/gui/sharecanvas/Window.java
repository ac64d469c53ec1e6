/*
 * Holds the position, size, stacking order and sharing state of one window, along with its visible
 * rectangles and blocks keyed by short id. A new window starts shared, with controller 0, no
 * visible rectangles and no blocks; toString shows only id, position, z and size.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.nat.util.TreeMap;

public class Window {

    public short height;
    public short width;
    public short x;
    public short y;
    public short z;
    public boolean shared = true;
    public int controller = 0;
    public final short id;
    public Rectangle[] visibles;
    public TreeMap<Short, Block> blocks;
    public final Window next;

    public Window(short id) {
        this.id = id;
        this.visibles = new Rectangle[0];
        this.blocks = new TreeMap<Short, Block>();
        this.next = null;
    }

    @Override
    public String toString() {
        return "window[id:" + id
                + "; x:" + x
                + "; y:" + y
                + "; z:" + z
                + "; w:" + width
                + "; h:" + height
                + "]";
    }
}
