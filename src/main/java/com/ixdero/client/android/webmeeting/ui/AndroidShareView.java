/*
 * Draws the surface produced by a ShareMachine into an Android view and lets the user pan by
 * dragging, zoom by pinching or double-tapping, and trigger the click listener with a single tap.
 * The inner client gives the machine surfaces sized to the UI, images taken from pointer
 * definitions, drawable resources or the slide loader, and the UI as its task scheduler. Each
 * onDraw asks the machine for the current surface, fits it to the view and applies the posX/posY
 * offset and scaleFactor that the touch and gesture handlers change. The constructor calls reset
 * to build the machine; after dispose the machine is null and onDraw paints black.
 */
package com.ixdero.client.android.webmeeting.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.ixdero.client.android.library.R;
import com.ixdero.nat.gui.sharecanvas.Rectangle;
import com.ixdero.nat.gui.sharecanvas.ShareMachine;
import com.ixdero.nat.gui.sharecanvas.Surface;
import com.ixdero.nat.io.BufferInputStream;
import com.ixdero.nat.logic.share.ShareListener;
import com.ixdero.nat.util.Callback;
import com.ixdero.nat.util.TaskScheduler;
import com.ixdero.shared.xmlrpc.Resource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class AndroidShareView extends View implements UserInterface.ShareView {

    private String TAG = "SHARE_VIEW";
    private final UserInterface ui;
    protected MyClient myClient;
    protected ShareMachine machine;
    /**
     * Cursor images keyed by pointer type, filled by definePointer and read by MyClient.loadImage
     * for names like "pointer-cursor-3.png"; a second definition for the same type replaces the
     * first.
     */
    private final Map<Byte, Surface.Image> pointers = new HashMap<Byte, Surface.Image>();
    private final UserInterface.CachingImageLoader loader;
    /**
     * Start at the UI size and are replaced by the scaled size passed to each new surface.
     */
    private int contentWidth;
    private int contentHeight;
    private final ScaleGestureDetector scaleDetector;
    private View.OnClickListener onClickListener;
    private final GestureDetector gestureDetector;
    /**
     * While false, MyClient.width(v) and height(v) return v unchanged; while true they return the
     * UI size.
     */
    private boolean scaled = false;
    /**
     * Pointer tracked for dragging; set to -1 on ACTION_UP so later move lookups find no index.
     */
    private int activePointerId;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Pan offset in view pixels, applied before scaling; keepViewOnScreen holds it between width -
     * width*scale and 0.
     */
    private int posX;
    private int posY;
    /**
     * Upper zoom bound; 2.0 only until the first draw with content, after which each draw
     * recomputes it.
     */
    private float maxScaleFactor = 2.0f;
    private float scaleFactor = 1.f;

    public AndroidShareView(final UserInterface ui, UserInterface.CachingImageLoader loader) {
        super(ui.getUIContext());
        this.ui = ui;
        contentWidth = ui.getWidth();
        contentHeight = ui.getHeight();
        this.loader = loader;
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        gestureDetector = new GestureDetector(getContext(), new TapListener(this));
        reset();
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        onClickListener = l;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Both detectors see every event so taps and pinches are always recognised; the drag
        // handling below is skipped while a pinch runs so two-finger movement does not also pan.
        gestureDetector.onTouchEvent(ev);
        scaleDetector.onTouchEvent(ev);
        // Handle touch event actions
        if(!scaleDetector.isInProgress()) {
            switch (MotionEventCompat.getActionMasked(ev)) {
                case MotionEvent.ACTION_DOWN: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);
    
                    // Remember where we started (for dragging)
                    lastTouchX = x;
                    lastTouchY = y;
                    // Save the ID of this pointer (for dragging)
                    activePointerId = MotionEventCompat.getPointerId(ev, 0);
                    break;
                }
    
                case MotionEvent.ACTION_MOVE: {
                    // Find the index of the active pointer and fetch its position
                    final int pointerIndex =
                            MotionEventCompat.findPointerIndex(ev, activePointerId);
    
                    // findPointerIndex gives -1 when the tracked pointer is not in the event, for
                    // example after ACTION_UP, so the move is ignored.
                    if (pointerIndex > -1) {
                        final float x = MotionEventCompat.getX(ev, pointerIndex);
                        final float y = MotionEventCompat.getY(ev, pointerIndex);
    
                        // Calculate the distance moved
                        final float dx = x - lastTouchX;
                        final float dy = y - lastTouchY;
        
                        // Compound assignment to an int truncates toward zero: posX -3 plus dx 0.7
                        // gives -2.3, stored as -2.
                        posX += dx;
                        posY += dy;
        
                        // The redraw clamps the new offset through keepViewOnScreen.
                        invalidate();
        
                        // Remember this touch position for the next move event
                        lastTouchX = x;
                        lastTouchY = y;
                    }
                    break;
                }
    
                case MotionEvent.ACTION_UP: {
                    activePointerId = -1;
                    break;
                }
    
                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
    
                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        lastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
                        lastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
                        activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                    }
                    break;
                }
            }
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
    
    /**
     * Example with width 1000 and scale 2: posX may range from -1000 to 0, so -1200 becomes -1000
     * and 50 becomes 0; at scale 1 both bounds are 0, which removes any pan.
     */
    private void keepViewOnScreen() {
        posX = posX > 0? 0 : posX;
        posY = posY > 0? 0 : posY;
        
        if(posX + getWidth() * scaleFactor < getWidth())
            posX = (int) (getWidth() - getWidth() * scaleFactor);
        if(posY + getHeight() * scaleFactor < getHeight())
            posY = (int) (getHeight() - getHeight() * scaleFactor);
    }

    /**
     * Disposes any previous machine before building a fresh client and machine; repaint requests
     * go to the UI rather than directly to this view.
     */
    public void reset() {
        if (machine != null) {
            machine.dispose();
        }

        myClient = new MyClient();
        machine = new ShareMachine(myClient);
        machine.addListener(new ShareMachine.Listener() {
            public void repaint(Surface s) {
                ui.invalidate();
            }
        });
    }

    /**
     * Largest ratio that fits the scaled surface inside the UI without distortion: UI 1000x600 and
     * surface 2000x1000 give 0.5 and 0.6, so 0.5, drawn at 1000x500.
     */
    private double getScaleFactor(AndroidSurface s) {
        int width = s.scaledWidth();
        int height = s.scaledHeight();
        double widthFactor = (double) ui.getWidth() / width;
        double heightFactor = (double) ui.getHeight() / height;
        return Math.min(widthFactor, heightFactor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        AndroidSurface s;
        canvas.save();
        // Clamping before the translate keeps the offset used in this frame within range.
        keepViewOnScreen();
        canvas.translate(posX, posY);

        canvas.scale(scaleFactor, scaleFactor);

        if (machine != null) {
            // MyClient.makeSurface only builds AndroidSurface, so the cast holds for surfaces made
            // by this client.
            s = (AndroidSurface) machine.update();
        } else {
            s = null;
        }
        if (s != null && s.buffer() != null) {

            // Logical width 3000 on a 1000-pixel view allows 3.0; width 1500 gives 1.5, raised to
            // the 2.5 floor.
            maxScaleFactor = s.logicalWidth() / (float) getWidth();
            maxScaleFactor = maxScaleFactor < 2.5f ? 2.5f : maxScaleFactor;

            double factor = getScaleFactor(s);
            // The drawable is stretched to the fitted size placed inside the view by
            // Rectangle.center.
            Rectangle bounds = Rectangle.center(
                    (int) (s.scaledWidth() * factor),
                    (int) (s.scaledHeight() * factor),
                    getWidth(),
                    getHeight());

            s.buffer().setBounds(
                    bounds.x, bounds.y,
                    bounds.x + bounds.width,
                    bounds.y + bounds.height);
            s.buffer().draw(canvas);


            // Passes both the fitted bounds and the full view rectangle so the border is drawn
            // relative to the whole view.
            AndroidSurface.drawBorder(canvas, Color.BLACK, bounds, new Rectangle(0, 0, getWidth(), getHeight()));
        } else {
            // With no surface or no buffer the view is filled black; drawPaint covers the whole
            // clip whatever the transform.
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);

            canvas.drawPaint(paint);
        }
        canvas.restore();
        // Runs after restore and updates the content description with the current slide whenever
        // one exists.
        if (machine != null && machine.slideMachine() != null && machine.slideMachine().getCurrentSlide() != null) {
            setContentDescription(machine.slideMachine().getCurrentSlide());
        }
    }

    /**
     * Returns null once dispose has run.
     */
    public ShareListener listener() {
        return machine;
    }

    public UserInterface.PointerListener pointerListener() {
        return new UserInterface.PointerListener() {
            public void definePointer(byte type, ByteBuffer data, int hotspotX, int hotspotY) {
                // A null image becomes a 1x1 pixel of value 0, which is fully transparent in
                // ARGB_8888.
                pointers.put(type, AndroidSurface.makeImage(data == null ?
                        Bitmap.createBitmap(new int[]{0}, 1, 1, Bitmap.Config.ARGB_8888) :
                        BitmapFactory.decodeStream(new BufferInputStream(data)))
                );
            }
        };
    }

    public UserInterface.ImageLoader imageLoader() {
        return new UserInterface.ImageLoader() {
            // Copies the decoded pixels row by row as packed ARGB ints into a big-endian byte
            // buffer, four bytes per pixel: a 2x3 image gives 6 ints and 24 bytes.
            public UserInterface.Image loadImage(ByteBuffer image) {
                Bitmap bitmap = BitmapFactory.decodeStream(new BufferInputStream(image));
                int[] array = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(array, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

                ByteBuffer buffer = ByteBuffer.allocate(array.length * 4);
                buffer.asIntBuffer().put(array);

                return new UserInterface.Image(bitmap.getWidth(), bitmap.getHeight(), buffer.array());
            }
        };
    }

    /**
     * Leaves the view without a machine or client until reset is called again.
     */
    public void dispose() {
        if (machine != null) {
            machine.dispose();
            machine = null;
        }

        myClient = null;
    }

    public View getView() {
        return this;
    }

    /**
     * Returns the value of the first public static int field with exactly this name; non-static
     * fields are skipped, so getInt(null) needs no instance, and no match throws RuntimeException.
     */
    private static int findResource(Class c, String name) {
        try {
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & Modifier.STATIC) == 0) {
                    continue;
                } else if ((f.getModifiers() & Modifier.PUBLIC) == 0) {
                    continue;
                }
                if (f.getType() != Integer.TYPE) {
                    continue;
                } else if (!f.getName().equals(name)) {
                    continue;
                }
                return f.getInt(null);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        throw new RuntimeException("couldn't find " + name + " in " + c);
    }

    protected class MyClient implements ShareMachine.Client {
        public int width(int v) { return scaled? width() : v; }
        public int height(int v) { return scaled? height() : v; }
        public int width() { return ui.getWidth(); }
        public int height() { return ui.getHeight(); }

        public int getContext() { return 0; }

        public void handleMouseEvent(int x, int y, int buttons, int clickCount,
                                     boolean ctrl, boolean alt, boolean shift)
        {
            throw new UnsupportedOperationException();
        }

        public void handleKeyEvent(int keyCode, boolean cooked, boolean ctrl,
                                   boolean alt, boolean shift)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Requests a repaint and records the scaled size; sw and sh are passed twice to the
         * AndroidSurface constructor.
         */
        public Surface makeSurface(int w, int h, int sw, int sh) {
            ui.invalidate();

            contentWidth = sw;
            contentHeight = sh;

            return new AndroidSurface(ui.getView(), w, h, sw, sh, sw, sh);
        }

        public Surface.Image loadImage(String name) {
            Surface.Image image;
            // Pick the image source based on name
            if (name.startsWith("pointer-cursor-") && name.endsWith(".png")) {
                // This is a pointer image
                image = pointers.get(Byte.parseByte(name.substring("pointer-cursor-".length(), name.lastIndexOf(".png"))));

            } else {

                // Other names map to drawable fields: " arrow-left.png " is trimmed, loses ".png"
                // and becomes "arrow_left".
                Resources res = ui.getView().getResources();
                Bitmap drawable = BitmapFactory.decodeResource(res,
                        findResource(R.drawable.class, name.trim().replace(".png", "").replace('-', '_')));
                image = AndroidSurface.makeImage(drawable);
            }
            return image;
        }

        /**
         * Loads the slide bytes asynchronously, decodes them into an image on success and passes
         * any failure to the caller's callback unchanged.
         */
        public void loadSlide(Resource resource, final Callback<Surface.Image> cb) {
            loader.load(resource.getName(), new Callback<ByteBuffer>() {
                public void handleResult(ByteBuffer data) {
                    cb.handleResult(AndroidSurface.makeImage(
                        BitmapFactory.decodeStream(new BufferInputStream(data))));
                }

                public void handleException(Exception e) {
                    cb.handleException(e);
                }
            });
        }

        /**
         * Asks the loader to fetch the slide ahead of time without a callback.
         */
        public void cacheSlide(Resource resource) {
            loader.preload(resource.getName());
        }

        /**
         * The UI itself serves as the machine's task scheduler.
         */
        public TaskScheduler scheduler() {
            return ui;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float focusX;
        float focusY;
        float previousScaleFactor;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Focus is recorded only at the start, so the zoom stays anchored at the first pinch
            // centre even if the fingers move.
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            previousScaleFactor = scaleFactor;
            scaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(1.0f, Math.min(scaleFactor, maxScaleFactor));
            // Only zooming in re-anchors the view; when zooming out the pan is left for
            // keepViewOnScreen to clamp.
            if(scaleFactor > previousScaleFactor) {
                zoomToPoint(focusX, focusY);
            }
            invalidate();
            return true;
        }
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        private View view;

        public TapListener(View view) {
            this.view = view;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (onClickListener != null) {
                onClickListener.onClick(view);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Toggles: any scale other than the maximum jumps to the maximum at the tapped point,
            // and the maximum drops back to 1, where the next draw clamps the pan to 0.
            if(scaleFactor != maxScaleFactor) {
                float focusX = event.getX();
                float focusY = event.getY();
                scaleFactor = maxScaleFactor;
                zoomToPoint(focusX, focusY);
            }else {
                scaleFactor = 1.f;
            }
            invalidate();
            return true;
        }
    }

    /**
     * Sets the offset so the focus point stays put under scaling from the origin, ignoring any
     * earlier pan: focus 200 at scale 2.5 gives 200 - 500 = -300, and 200*2.5 - 300 is 200 again.
     */
    private void zoomToPoint(float focusX, float focusY) {
        float xAdjustment = (focusX - focusX * scaleFactor);
        float yAdjustment = (focusY - focusY * scaleFactor);

        posX = (int) xAdjustment;
        posY = (int) yAdjustment;
    }
}
