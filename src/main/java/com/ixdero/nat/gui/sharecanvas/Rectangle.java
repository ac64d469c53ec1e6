package com.ixdero.nat.gui.sharecanvas;

public class Rectangle {

	/**
	 * Zero size, so isEmpty is true for it.
	 */
	public static final Rectangle Empty = new Rectangle(0,0,0,0);

	public final int x;
	public final int y;
	public final int width;
	public final int height;

	public Rectangle(int x,int y,int width,int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * A rectangle of the given size centred in the container.
	 */
	public static Rectangle center(int width,int height,int containerWidth,int containerHeight) {
		// Integer division rounds toward zero: width 5 in a container of 10 gives x 2, and a child
		// of 15 gives x -2.
		return new Rectangle((containerWidth -width)/2,(containerHeight -height)/2,width,height);
	}

	/**
	 * The overlap; its width or height is zero or negative when there is none.
	 */
	public Rectangle intersection(Rectangle r) {
		final int x1 = Math.max(x,r.x);
		final int y1 = Math.max(y,r.y);
		// (0,0,10,10) and (5,5,10,10) give (5,5,5,5); disjoint inputs give a width or height of
		// zero or less.
		return new Rectangle(x1,y1,Math.min(x +width,r.x +r.width) -x1,Math.min(y +height,r.y +r.height) -y1);
	}

	/**
	 * The bounding box of both.
	 */
	public Rectangle union(Rectangle r) {
		final int x1 = Math.min(x,r.x);
		final int y1 = Math.min(y,r.y);
		return new Rectangle(x1,y1,Math.max(x +width,r.x +r.width) -x1,Math.max(y +height,r.y +r.height) -y1);
	}

	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	public Rectangle translate(int dx,int dy) {
		return new Rectangle(x +dx,y +dy,width,height);
	}

	/**
	 * Scales each edge on its own, so neighbouring rectangles still share edges once scaled.
	 */
	public Rectangle scaleNoOverlap(int fromWidth,int fromHeight,int toWidth,int toHeight) {
		final int x1 = scale(x,fromWidth,toWidth);
		final int y1 = scale(y,fromHeight,toHeight);
		// The width is the scaled right edge minus the scaled left edge. For x 1, width 1, scaled
		// from 3 to 10, the edges become 3 and 6, so the width is 3.
		return new Rectangle(x1,y1,scale(x +width,fromWidth,toWidth) -x1,scale(y +height,fromHeight,toHeight) -y1);
	}

	private static int scale(int v,int from,int to) {
		// Widened to long so that v * to cannot overflow int before the division; 50 scaled from
		// 100 to 30 gives 15.
		return (int)((long)v *to /from);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Rectangle) {
			Rectangle r = (Rectangle)o;
			return r.x == x && r.y == y && r.width == width && r.height == height;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Built from the same four fields as equals, so equal rectangles hash alike.
		return ((x *31 +y) *31 +width) *31 +height;
	}

	@Override
	public String toString() {
		return "rectangle[" +x +", " +y +", " +width +", " +height +"]";
	}

}
