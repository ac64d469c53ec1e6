package com.ixdero.nat.gui.sharecanvas;

import java.nio.ByteBuffer;

/**
 * A 64x64 tile of a window, numbered by row (high byte) and column (low byte).
 */
public class Block {
  /**
   * Row is the high byte and column the low byte, each tile 64 pixels.
   */
  public final short number;
  public byte encoding;
  public ByteBuffer data;
  public Rectangle area;
  public Surface.Image image;
  public Block(short number) {
    this.number = number;
    this.encoding = (byte) -1;
    this.data = null;
    this.area = new Rectangle(columnFor(number)*64, rowFor(number)*64, 64, 64);
    this.image = null;
  }
  public static short rowFor(short number) {
    // Unsigned shift and mask keep rows 128 to 255 positive.
    return (short) ((number >>> 8) & 0xff);
  }
  public static short columnFor(short number) {
    return (short) (number & 0xff);
  }
  public static short numberFor(short row, short column) {
    // Row and column must fit 0 to 255 or the bits overlap.
    return (short) ((row << 8) | column);
  }
}
