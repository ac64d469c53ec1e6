/*
 * Keeps the screen size, mouse position, cursor and windows keyed by id, and paints them onto a
 * Surface. recalculateVisibles orders the windows by z and works out, for each one, the part of
 * its screen-clipped bounds not covered by windows later in that order. When that part changes, it
 * reports the old and new visible rectangles to the Peer and drops the cached images of blocks
 * that are no longer visible. draw reads every window's visibles, so recalculateVisibles must have
 * set them first. Shared windows are drawn from 64 by 64 pixel blocks, and other windows show the
 * peer's wallpaper or a gray fill.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.nat.util.Entry;
import com.ixdero.nat.util.TreeMap;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains a record of the current screen image, and its size. The image data is in the block records for the windows
 */
public class Screen {

  private final static Logger log = Logger.getLogger(Screen.class.getName());

  public Cursor cursor;
  public short width;
  public short height;
  public short mouseX = -1;
  public short mouseY = -1;

  public TreeMap<Short, Window> windows = new TreeMap<Short, Window>();

  public void setWidth(short width) {
    this.width = width;
  }

  public void setHeight(short height) {
    this.height = height;
  }

  /**
   * Block areas are relative to their window, so adding the window origin gives screen
   * coordinates.
   */
  public static Rectangle areaOf(Window w, Block b) {
    return new Rectangle(b.area.x + w.x, b.area.y + w.y, b.area.width,
        b.area.height);
  }

  private TreeMap<Short, Window> makeZMap() {
    TreeMap<Short, Window> zmap = new TreeMap<Short, Window>(
        TreeMap.Mode.Multiple);
    for (Entry<Short, Window> e : windows) {
      Window w = e.value();
      zmap.add(w.z, w);
    }
    return zmap;
  }

  private Rectangle windowToScreen(Window w, Rectangle r) {
    return new Rectangle(r.x + w.x, r.y + w.y, r.width, r.height);
  }

  /** recalculates the visibles for each window in the screen
  @return true if at least one window requires update
  */
  public boolean recalculateVisibles(Peer peer) {
    TreeMap<Short, Window> zmap = makeZMap();

    boolean change = false;

    TreeMap.Iterator<Short, Window> it = zmap.iterator();

    while (it.hasNext()) {

      Window w = it.next().value();

      Rectangle bounds = new Rectangle (w.x, w.y, w.width, w.height);
      bounds = bounds.intersection(new Rectangle(0, 0, width, height));

      Rectangle visibles[];

      if (bounds.isEmpty()) {
        visibles = new Rectangle[0];
      } else {
        Composite c = new Composite(bounds);
        // A second iterator starts from it's current position and visits the windows after w in z
        // order. Only those with z of zero or more are cut out of w's bounds.
        TreeMap.Iterator<Short, Window> zit = zmap.iterator(it);
        while (zit.hasNext()) {
          Window w2 = zit.next().value();
          if (w2.z >= 0) {
            c.subtract(new Rectangle (w2.x, w2.y, w2.width, w2.height), w2.z);
          }
        }
        List<Rectangle> rectangles = c.getRectangles(Composite.Space.Positive);
        visibles = new Rectangle[rectangles.size()];
        int i = 0;
        for (Rectangle r : rectangles) {
          visibles[i++] = r;
        }
      }

      // The visibles count as changed unless both arrays match element by element in the same
      // order. They also count as changed while w.visibles is still null.
      boolean difference = (w.visibles == null || w.visibles.length != visibles.length);
      if (!difference) {
        for (int i=0; i<w.visibles.length; i++) {
          if (!w.visibles[i].equals(visibles[i])) {
            difference = true;
            break;
          }
        }
      }

      if (difference) {
        // Both the old and the new rectangles go to the peer, so an area that became covered and
        // one that became uncovered are both reported.
        if (w.visibles != null) {
          for (int i=0; i<w.visibles.length; i++) {
            peer.handleVisible(w.visibles[i]);
          }
        }
        for (int i=0; i<visibles.length; i++) {
          peer.handleVisible(visibles[i]);
        }
        w.visibles = visibles;
        change = true;

        for (Entry<Short, Block> e : w.blocks) {
          Block b = e.value();
          Rectangle ba = windowToScreen(w, b.area);
          boolean intersection = false;
          for (int i=0; i<visibles.length; i++) {
            if (!ba.intersection(visibles[i]).isEmpty()) {
              intersection = true;
              break;
            }
          }
          // Only the cached image is released. b.data stays, so draw can rebuild the image when
          // the block shows again.
          if (!intersection) {
            if (b.image != null) {
              b.image.flush();
              b.image = null;
            }
          }
        }
      }
    }
    return change;
  }

  /**
   * draws the screen within the surface's logical clip
   */
  public void draw(Surface s, Peer peer) {
    drawOrValidate(s, this, s.logicalClip(), false, peer);
  }

  /**
   * @return false if the region is off screen or, when validating, a visible block has no data
   */
  private static boolean drawOrValidate(Surface s, Screen screen, Rectangle region,
      boolean only_validate, Peer peer) {

    // Everything is clipped to the screen. A region that lies wholly off screen draws nothing and
    // returns false.
    Rectangle r = region.intersection(new Rectangle (0, 0, screen.width, screen.height));
    if (r.isEmpty()) {
      return false;
    }

    for (Entry<Short, Window> e : screen.windows) {
      Window w = e.value();

      for (int i=0; i<w.visibles.length; i++) {
        Rectangle r2 = r.intersection(w.visibles[i]);
        if (!r2.isEmpty()) {
          if (w.shared) {
  
            // The first and last blocks are found from the top-left and bottom-right corners. The
            // bottom-right corner is one past the last pixel and can name an extra row or column,
            // which the empty bclip test then skips.
            short i1 = blockIntersected(w, (short) r2.x, (short) r2.y);
            short i2 = blockIntersected(w, (short) (r2.x + r2.width),
                (short) (r2.y + r2.height));
  
            short r1 = Block.rowFor(i1);
            short r2r = Block.rowFor(i2);
            short c1 = Block.columnFor(i1);
            short c2 = Block.columnFor(i2);
  
            for (short row=r1; row<=r2r; row++) {
              for (short col=c1; col<=c2; col++) {
                short block_number = Block.numberFor(row, col);
                Block b = w.blocks.get(block_number);
                // A block with no record is built from its number only to get its position; it is
                // not added to w.blocks.
                if (b == null) {
                  b = new Block(block_number);
                }
                Rectangle bpos = areaOf(w, b);
                Rectangle bclip = r2.intersection(bpos);
                if (!bclip.isEmpty()) {
                  // When validating, a single visible block without data is enough to fail.
                  if (only_validate) {
                    if (b.data == null) {
                      return false;
                    }
                  } else {
                    try {
                      draw(s, b, bpos.x, bpos.y, bclip);
                    } catch (Exception ex) {
                      log.log(Level.WARNING, null, ex);
                    }
                  }
                }
              }
            }
          } else {
            if (!only_validate) {
              s.setClip(r2);

              Surface.Image wallpaper = peer.getDefaultWallpaper();
              if (wallpaper != null) {
                s.tile(wallpaper);
              } else {
                s.setColor(0xff777777);
                s.fill(r2);
              }
            }
          }
        }
      }
    }
    // Block drawing and wallpaper fills changed the clip, so it is set back to the screen-limited
    // region.
    if (!only_validate) {
      s.setClip(r);
    }
    return true;
  }

  // blocks are 64x64 pixels
  private static short blockIntersected(Window w, short x, short y) {
    // Converts a screen point to a window-relative block row and column. For a window at x 100, a
    // point at x 300 gives column (300 - 100) / 64 = 3.
    return Block.numberFor((short) ((y - w.y) / 64), (short) ((x - w.x) / 64));
  }

  private static void draw(Surface s, Block block, int x, int y,
      Rectangle clip) throws Exception {
    s.setClip(clip);
    if (block.data != null) {
      switch (block.encoding) {
      case 0: {
        // solid color block
        ByteBuffer data = block.data.slice();

        // A solid block holds three mask bytes followed by three color bytes. get returns a signed
        // byte, but getDepth only tests bits 7 down to 0, so sign extension does not change the
        // depth.
        int rmask = data.get(0);
        int gmask = data.get(1);
        int bmask = data.get(2);
        int rDepth = Raster.getDepth(rmask);
        int gDepth = Raster.getDepth(gmask);
        int bDepth = Raster.getDepth(bmask);

        int present = 0xff000000 |
                      (Raster.unmaskByte(data.get(3), rDepth) & 0xff) << 16 |
                      (Raster.unmaskByte(data.get(4), gDepth) & 0xff) << 8  |
                      (Raster.unmaskByte(data.get(5), bDepth) & 0xff);

        s.setColor(present);
        s.fill(clip);
        // A solid block is filled directly, so any image cached from an earlier encoding is
        // released.
        if (block.image != null) {
          block.image.flush();
          block.image = null;
        }
        break;
      }

      case 1:
        // The image encodings build the image once and reuse it until recalculateVisibles or a
        // solid fill flushes it. Unknown encodings draw only an image that is already cached.
        if (block.image == null) {
          block.image = s.makeImage(0, block.data,
              64, 64);
        }
        break;

      case 2:
        if (block.image == null) {
          block.image = s.makeImage(1, block.data,
              64, 64);
        }
        break;

      case 3:
        if (block.image == null) {
          block.image = s.makeImage(4, block.data,
              64, 64);
        }
        break;

      default:
        break;

      }

      if (block.image != null) {
        s.draw(block.image, x, y, 0);
      }

    }
  }

  /**
   * application is called a peer for this canvas/screen.
   */
  public interface Peer {

    public Surface.Image getDefaultWallpaper();

    public void handleVisible(Rectangle r);

  }

}
