/*
 * Rectangle in float coordinates that can be scaled about its centre and turned into integer
 * rectangles by rounding, shrinking inward or growing outward.
 */
package com.ixdero.nat.gui.sharecanvas;

public class FloatRectangle {

	public final float x;
	public final float y;
	public final float width;
	public final float height;

	public FloatRectangle(float x,float y,float width,float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof FloatRectangle) {
			FloatRectangle r = (FloatRectangle)o;
			return r.x == x && r.y == y && r.width == width && r.height == height;
		} else {
			return false;
		}
	}
	
	public Rectangle round() {
		// Rounds the edges, not the width, so rectangles that touch still touch. Example: x 0.4,
		// width 2.2 gives x 0, width 3.
		return new Rectangle(Math.round(x),Math.round(y),Math.round(x+width)-Math.round(x),Math.round(y+height)-Math.round(y));
	}
	
	public Rectangle floor() {
		// Largest integer rectangle inside it: x 0.4, width 2.2 gives x 1, width 1.
		return new Rectangle((int)Math.ceil(x),(int)Math.ceil(y),(int)(Math.floor(x+width)-Math.ceil(x)),(int)(Math.floor(y+height)-Math.ceil(y)));
	}
	
	public Rectangle ceil() {
		// Smallest integer rectangle containing it: x 0.4, width 2.2 gives x 0, width 3.
		return new Rectangle((int)Math.floor(x),(int)Math.floor(y),(int)(Math.ceil(x+width)-Math.floor(x)),(int)(Math.ceil(y+height)-Math.floor(y)));
	}
	
	public FloatRectangle scaleCentered(float factor) {
		// Keeps the centre fixed: width 10 at x 0 scaled by 2 becomes width 20 at x -5.
		final float newWidth = width *factor;
		final float newHeight = height *factor;
		return new FloatRectangle(x -(newWidth -width)/2,y -(newHeight -height)/2,newWidth,newHeight);
	}
	
	@Override
	public String toString() {
		return "rectangle[" +x +", " +y +", " +width +", " +height +"]";
	}

}
