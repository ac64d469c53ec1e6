/*
 * Interface for a component that reports its pixel size and returns a Surface from update.
 */
package com.ixdero.nat.gui.sharecanvas;

public interface Machine {

	public void init();
	
	public void reset();
	
	public int width();
	
	public int height();
	
	public Surface update();
	
}
