/*
 * Implements the shared-canvas Surface drawing contract on an Android ARGB bitmap, which a View
 * shows through the Drawable returned by buffer(). Callers work in logical coordinates. transform,
 * transformX and transformY scale those to the scaled size and center the result in the larger
 * bitmap, leaving margins of (buffer - scaled) / 2 around the picture. Drawing calls paint on a
 * Canvas that exists only between beginPaint and endPaint, and every primitive except clear first
 * reapplies the stored logical clip. makeImage turns encoded data into AndroidImage objects, which
 * draw themselves through an AndroidContext carrying the view and the canvas.
 */
package com.ixdero.client.android.webmeeting.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ixdero.nat.gui.sharecanvas.Raster;
import com.ixdero.nat.gui.sharecanvas.Rectangle;
import com.ixdero.nat.gui.sharecanvas.Surface;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.Inflater;

public class AndroidSurface implements Surface {
	
	private static final Logger log = Logger.getLogger("AndroidSurface");
	
	private final View view;
	private final int logicalWidth;
	private final int logicalHeight;
	private final int scaledWidth;
	private final int scaledHeight;
	private final int bufferWidth;
	private final int bufferHeight;
	/**
	 * Kept in logical coordinates, within 0..logicalWidth by 0..logicalHeight; it is mapped to
	 * buffer pixels only when applied to the canvas.
	 */
	private Rectangle clip;
	private Bitmap buffer;
	private BitmapDrawable drawable;
	private final String TAG = "SURFACE";
	
	public AndroidSurface(View view, int logicalWidth, int logicalHeight, int scaledWidth, int scaledHeight, int bufferWidth, int bufferHeight) {
		this.view = view;
		this.logicalWidth = logicalWidth;
		this.logicalHeight = logicalHeight;
		this.scaledWidth = scaledWidth;
		this.scaledHeight = scaledHeight;
		this.bufferWidth = bufferWidth;
		this.bufferHeight = bufferHeight;
		this.clip = new Rectangle(0, 0, logicalWidth, logicalHeight); //full logical surface
		
		this.buffer = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);		
		// The drawable wraps the same bitmap that the beginPaint canvas paints into, so finished
		// painting is what buffer() shows.
		this.drawable = new BitmapDrawable(view.getContext().getResources(), buffer);
	}
	
	public Drawable buffer() {
		return drawable;
	}
	
	private void applyClip() {
		applyClip(clip);
	}
	
	/**
	 * @param r the clip rectangle
	 */
	private void applyClip(Rectangle r) {
		Rectangle rect = transform(r);
		// REPLACE discards any earlier canvas clip, so each draw uses exactly the current clip
		// rather than the intersection of every clip applied since beginPaint.
		canvas.clipRect(new Rect(rect.x, rect.y, rect.x+rect.width, rect.y+rect.height), Region.Op.REPLACE);
	}
	
	/**
	 * @param r a logical rectangle
	 * @return the rectangle scaled and centered in buffer coordinates,
	 * at least 1x1 in size
	 */
	private Rectangle transform(Rectangle r) {
		Rectangle rect = r.scaleNoOverlap(logicalWidth, logicalHeight, scaledWidth, scaledHeight);
		
		//shift it to be center aligned
		int dx = (bufferWidth - scaledWidth) / 2;
		int dy = (bufferHeight - scaledHeight) / 2;
		// With bufferWidth 600 and scaledWidth 500, dx is 50, so a logical rectangle at x 0 lands
		// at buffer x 50; dy works the same way vertically.
		rect = rect.translate(dx, dy);
		
		//if scaled dims went to 0, then scale up to 1
		if (rect.isEmpty()) {
			// A 1x1 minimum keeps very thin fills and clips visible and gives tile a non-zero
			// step.
			rect = new Rectangle(rect.x, rect.y, 
					rect.width > 0 ? rect.width : 1, 
					rect.height > 0 ? rect.height : 1);
		}
		
		return rect;
	}
	
	private Rect transformToRect(Rectangle r) {
		Rectangle rect = transform(r);
		return new Rect(rect.x, rect.y, rect.x+rect.width, rect.y+rect.height);
	}
	
	private float transformX(int x) {
		// Integer division happens before the float return, so results snap to whole pixels:
		// logical x 300 with logicalWidth 1000, scaledWidth 500 and bufferWidth 600 gives 150 + 50
		// = 200.
		x = scaledWidth * x / logicalWidth;
		x = x + (bufferWidth - scaledWidth) / 2;
		return x;
	}

	private float transformY(int y) {
		y = scaledHeight * y / logicalHeight;
		y = y + (bufferHeight - scaledHeight) / 2;
		return y;
	}
	
	private int scale(int value) {
		// Only the vertical ratio is used, for stroke widths: with scaledHeight 400 and
		// logicalHeight 800 a width of 3 becomes 1.
		return scaledHeight * value / logicalHeight;
	}

	
	//
	// Surface interface
	//
	
	@Override
	public int logicalWidth() {
		return logicalWidth;
	}

	@Override
	public int logicalHeight() {
		return logicalHeight;
	}

	@Override
	public int scaledWidth() {
		return scaledWidth;
	}

	@Override
	public int scaledHeight() {
		return scaledHeight;
	}

	@Override
	public boolean needUpdate() {
		return false;
	}

	@Override
	public Rectangle logicalClip() {
		return clip;
	}

	@Override
	public void setClip(Rectangle clip) {
		// The stored clip is cut to the logical surface, so a clip lying partly outside it shrinks
		// and drawing never reaches the margins through it.
		this.clip = clip.intersection(new Rectangle(0, 0, logicalWidth, logicalHeight));
	}
	
	private int backgroundColor = 0;
	private int color = 0;
	private int backgroundAlpha = 255;

	@Override
	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	@Override
	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public void fill(Rectangle boundaries) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		
		applyClip();
		canvas.drawRect(transformToRect(boundaries), paint);
	}

	@Override
	public void fillOval(Rectangle boundaries) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int textWidth(String text, int size) {
		return 0;
	}

	@Override
	public void drawText(String text, int fontSize, Rectangle boundaries, 
			Alignment alignment, int minFontSize) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void drawLine(int lineWidth, int x1, int y1, int x2, int y2) {
		Paint paint = new Paint();
		paint.setColor(color);
		// Width is scaled, raised to at least 1 and then doubled, so a logical width of 1 under a
		// 400/800 ratio still draws 2 pixels wide.
		paint.setStrokeWidth(Math.max(scale(lineWidth), 1) * 2); 
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		applyClip();
		canvas.drawLine(transformX(x1), transformY(y1), 
				transformX(x2), transformY(y2), paint);
		
	}

	@Override
	public void drawPath(int width, List<Integer> points) {
		Path path = new Path();
		
		// Points form a flat x, y list, and entry tracks which half of a pair comes next: state 1
		// starts the path and state 3 continues it. [10,20,30,40,50,60] yields moveTo(10,20),
		// lineTo(30,40), lineTo(50,60) after mapping, and a trailing unpaired x is dropped.
		int entry = 0;
		float x = 0;
		for (int p : points) {
			switch (entry) {
			case 0:
				x = transformX(p);
				entry = 1;
				break;
			case 1:
				path.moveTo(x, transformY(p));
				entry = 2;
				break;
			case 2:
				x = transformX(p);
				entry = 3;
				break;
			case 3:
				path.lineTo(x, transformY(p));
				entry = 2;
				break;
			}
		}
		
		Paint paint = new Paint();
		paint.setStrokeWidth(Math.max(scale(width), 1) * 2);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		applyClip();
		canvas.drawPath(path, paint);
	}

	@Override
	public void tile(Image image) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		// Zero-size images are skipped; transform then keeps each tile at least 1x1, so both loops
		// advance.
		if (imageWidth > 0 && imageHeight > 0) {
			Rectangle imageDimensions = transform(new Rectangle(0, 0, imageWidth, imageHeight));
			// Tiles cover the scaled picture area from its centered origin, stepping by the scaled
			// image size.
			for (int y = imageDimensions.y; y < imageDimensions.y + scaledHeight; y += imageDimensions.height) {
				for (int x = imageDimensions.x; x < imageDimensions.x + scaledWidth; x += imageDimensions.width) {
					// Tiles start at the centering offset, which transform gives the image's origin,
					// as in draw.
					drawUnscaled(image, new Rectangle(x, y, imageDimensions.width, imageDimensions.height), 0);
				}
			}
		}
	}

	@Override
	public void draw(Image image, int x, int y, int tint) {
		// Position and size are both mapped from logical units, so the image is stretched to its
		// scaled size rather than drawn at its pixel size.
		drawUnscaled(image, transform( new Rectangle(x, y, 
				image.getWidth(), image.getHeight())), tint);
	}
	
	/**
	 * Boundaries arrive already in buffer pixels; only the clip is mapped here.
	 */
	private void drawUnscaled(Image image, Rectangle boundaries, int tint) {
		applyClip();
		image.draw(new AndroidContext(view, canvas), boundaries, tint);
	}

	@Override
	public void clear() {
		Paint paint = new Paint();
		paint.setColor(backgroundColor);
		paint.setStyle(Paint.Style.FILL);
		// Ignores the clip and covers the whole bitmap, including the centering margins.
		canvas.drawRect(0f, 0f, bufferWidth, bufferHeight, paint);
	}
	
	/**
	 * Decoding scratch state, created on the first makeImage call and reused by every later call;
	 * the inflater is released in dispose.
	 */
	private byte[] workBuffer = null;
	private byte[] paletteBuffer = null;
	private Inflater inflater = null;

	@Override
	public Image makeImage(int format, ByteBuffer image, int width, int height)
			throws Exception {
		
		//lazy initialize our various decoding needs
		if (workBuffer == null) {
			workBuffer = new byte[16384];
			paletteBuffer = new byte[768];
			inflater = new Inflater();
		}
		
		final Image img;
		
		switch (format) {
		case 0:
		case 1:
		case 3: {
			// Guards the int[width * height] allocation in ImageData: 50000 x 50000 is 2.5e9 as a
			// long, above Integer.MAX_VALUE, so it is rejected before any allocation.
			if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE) {
				throw new IllegalArgumentException("bad dimensions: " + width + "x" + height);
			}
			ImageData idata = new ImageData(width, height);
			// array() needs a buffer with an accessible backing array; decoding starts at the
			// buffer's position, covers its remaining bytes and leaves the position unchanged.
			byte[] data = image.array();
			int offs = image.arrayOffset();
			Raster.decode(format, data, offs+image.position(), image.remaining(), 
					width, height, idata.pixels, workBuffer, paletteBuffer, inflater);
			img = new AndroidImage(Bitmap.createBitmap(idata.pixels, width, height, Bitmap.Config.ARGB_8888));
			break;
		}
		case 4: {
			// BitmapFactory returns null for data it cannot decode, and the AndroidImage
			// constructor turns that into a NullPointerException.
			img = new AndroidImage(BitmapFactory.decodeStream(new ByteArrayInputStream(image.array(), 
					image.arrayOffset()+image.position(), image.remaining())));
			break;
		}
		default: throw new IllegalArgumentException("bad format: " + format);
		}
		
		return img;
	}

	private Canvas canvas;

	@Override
	public void beginPaint() {
		// Every drawing method needs this call first, because canvas is null before beginPaint and
		// again after endPaint.
		canvas = new Canvas(buffer);
	}

	@Override
	public void endPaint() {
		canvas = null;
	}
	
	@Override
	public void dispose() {
		if (buffer != null) {
			// After dispose the bitmap is recycled and buffer() returns null, so the surface
			// cannot be painted again.
			buffer.recycle();
			buffer = null;
			drawable = null;
		}
		if (inflater != null) {
			inflater.end();
		}
	}
	
	//
	// Custom Surface contract
	//
	
	public static Image makeImage(Bitmap image) {
		return new AndroidImage(image);
	}
	
	/**
	 * Paints the part of outer that inner does not cover. Left and right strips span outer's full
	 * height, while top and bottom strips span only inner's width, so corners are painted once:
	 * outer (0,0,100,50) with inner (10,5,80,40) gives strips at x 0-10 and 90-100, plus y 0-5 and
	 * 45-50 between x 10 and 90.
	 */
	public static void drawBorder(Canvas canvas, int color, Rectangle inner, Rectangle outer) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		
		int left = (inner.x - outer.x);
		if (left > 0) {
			canvas.drawRect(outer.x, outer.y, outer.x+left, outer.y+outer.height, paint);
		}
		
		int right = (outer.x+outer.width) - (inner.x+inner.width);
		if (right > 0) {
			canvas.drawRect(inner.x+inner.width, outer.y, 
					inner.x+inner.width+right, outer.y+outer.height, paint);
		}
		
		int top = (inner.y - outer.y);
		if (top > 0) {
			canvas.drawRect(inner.x, outer.y, inner.x+inner.width, outer.y+top, paint);
		}
		
		int bottom = (outer.y+outer.height) - (inner.y+inner.height);
		if (bottom > 0) {
			canvas.drawRect(inner.x, inner.y+inner.height, 
					inner.x+inner.width, inner.y+inner.height+bottom, paint);
		}	
	}
	
	//
	// inner API
	//
	
	private static class AndroidContext implements Context {
		public final View view;
		public final Canvas canvas;
		
		public AndroidContext(View view, Canvas canvas) {
			this.view = view;
			this.canvas = canvas;
		}
	}
	
	private static class AndroidImage implements Image {		
		
		/**
		 * Set to null by flush, after which getWidth, getHeight and draw can no longer be used.
		 */
		private Bitmap image;
		
		public AndroidImage(Bitmap image) {
			if (image == null) throw new NullPointerException();
			this.image = image;
		}

		@Override
		public int getWidth() {
			return image.getWidth();
		}

		@Override
		public int getHeight() {
			return image.getHeight();
		}

		@Override
		public void flush() {
			image = null;			
		}

		@Override
		public void draw(Context context, Rectangle boundaries, int tint) {
			// Works only with the AndroidContext built in drawUnscaled; the bitmap is stretched to
			// fill boundaries.
			Canvas canvas =((AndroidContext)context).canvas;
			View view = ((AndroidContext)context).view;
				
			BitmapDrawable drawable = new BitmapDrawable(view.getContext().getResources(), image);
			drawable.setBounds(boundaries.x, boundaries.y, 
					boundaries.x+boundaries.width, boundaries.y+boundaries.height);
			drawable.draw(canvas);
		}
		
	}
	
	//
	// Helpers
	//
	
	private static class ImageData {
		public final int[] pixels;
		public final int width;
		public final int height;
		
		public ImageData(int width, int height) {
			// One int per pixel, row after row, matching the width stride that Bitmap.createBitmap
			// reads it with.
			this.pixels = new int[width*height];
			this.width = width;
			this.height = height;
		}
	}
}
