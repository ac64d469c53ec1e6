/*
 * Drawing target the poll displays render through; the displays pass positions, sizes and text
 * heights as fractions of the canvas between 0 and 1.
 */
package com.ixdero.nat.gui.sharecanvas;

/**
 * Used by the poll machine to render the polls.  Can be implemented onto a
 * surface, panel or any other sort of canvas
 */
public interface PollCanvas {

	public float aspectRatio();
	
	public void clearCanvas() throws Exception;
	
	/**
	 * Takes the box and its label area separately; value identifies the checkbox and checked sets
	 * its drawn state.
	 */
	public void drawCheckbox(FloatRectangle dimensions,String label,float text_height,FloatRectangle label_dimensions,String value,boolean checked) throws Exception;
	
	public void drawLine(float width,float x1,float y1,float x2,float y2) throws Exception;
	
	/**
	 * group ties buttons that exclude each other; OpinionPollDisplay passes the same group for
	 * every button.
	 */
	public void drawRadioButton(FloatRectangle dimensions,String label,float text_height,FloatRectangle label_dimensions,String value,String group,boolean selected,boolean centerText) throws Exception;
	
	public void drawString(String text,float height,FloatRectangle dimensions,Surface.Alignment alignment) throws Exception;
	
	public void drawString(String text,float height,FloatRectangle dimensions) throws Exception;
	
	public void drawString(String text,float height,FloatRectangle dimensions,Surface.Alignment alignment,float minFontSize) throws Exception;
	
	/**
	 * Lets callers measure text at a given height before choosing a layout.
	 */
	public float stringWidth(String s,float height);
	
	public void fillRectangle(FloatRectangle rectangle,int color) throws Exception;
	
}
