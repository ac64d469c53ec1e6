/*
 * Holds one cursor image: its size, hot spot and pixel data, with the size checked on
 * construction.
 */
package com.ixdero.nat.gui.sharecanvas;

import java.nio.ByteBuffer;

public class Cursor {

	public Surface.Image image = null;
	
	public final int id;
	
	/** only sizes between 1 and 48 are supported */
	public final byte width;
	public final byte height;
	
	/** hot spot coordinate within image */
	public final byte xHotspot;
	public final byte yHotspot;
	
	public final ByteBuffer data;
	
	public Cursor(int id,byte width,byte height,byte xHotspot,byte yHotspot,ByteBuffer data) {
		// Width and height are signed bytes, so the test rejects zero, negatives and anything over
		// 48.
		if (width <= 0 || height <= 0 || width > 48 || height > 48) {
			throw new IllegalArgumentException("illegal dimensions: " +width +"x" +height);
		}
		this.id = id;
		this.width = width;
		this.height = height;
		this.xHotspot = xHotspot;
		this.yHotspot = yHotspot;
		this.data = data;
	}
	
}
