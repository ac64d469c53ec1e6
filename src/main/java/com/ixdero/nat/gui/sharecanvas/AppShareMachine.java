/*
 * Rebuilds a remote application-share screen from a stream of share commands and paints it onto a
 * surface. SetWindow and SetBlock pick the current window and block, and later commands apply to
 * that context: Data stores block bytes, and the Mouse and Cursor calls move or change the
 * pointer. Changes add dirty areas to the surface clip and set flags, which EOS and Sync turn into
 * recalculated visible areas and repaints through the owning ShareMachine. A 100 ms task started
 * by init forces a sync two seconds after the first unsynced repaint and ticks the remote-control
 * machine while alive.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.nat.logic.share.AppShareListener;
import com.ixdero.nat.logic.share.RemoteControlMachine;
import com.ixdero.nat.util.Entry;
import com.ixdero.nat.util.TreeMap;
import com.ixdero.nat.util.TreeSet;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.threadly.util.Clock;

/**
 * The application share logic.
 */
public class AppShareMachine implements Machine, Screen.Peer, AppShareListener {
	private static final Logger log = Logger.getLogger(AppShareMachine.class.getName());
	/**
	 * Cleared by reset; the periodic task checks it and stops rescheduling itself once it is
	 * false.
	 */
	private boolean alive;
  private Screen screen = new Screen();
  /**
   * Cursor definitions by id, filled by shareStreamDefineCursor and cleared on a full dispose.
   */
  private TreeMap<Integer,Cursor> cursors = new TreeMap<Integer,Cursor>();
  /**
   * Holds the desktop controller and each window's controller; checkContext tests the client's
   * context against it.
   */
  private TreeSet<Integer> controllers = new TreeSet<Integer>();
  /**
   * -1 means no window is selected, so size and controller commands apply to the desktop and
   * dispose clears everything.
   */
  private short window = -1;
  /**
   * -1 means no block is selected within the current window.
   */
  private short block = -1;
  private int mouseButtons = 0;
	private int desktopController = 0;
  private Surface surface;
	private Surface.Image defaultPointer;
	private Surface.Image defaultWallpaper;
  private Cursor defaultCursor;
  /**
   * Clock time in millis at which a forced sync is due, or 0 when none is pending.
   */
  private long syncTimeout = 0;
	private boolean nowInControl = false;
	/**
	 * Stops init from starting a second periodic task while one is still rescheduling itself.
	 */
	private boolean syncTaskScheduled;
	
	/** Set when the window layout changed and the visible areas must be recalculated */
  private boolean dirtyVisibles = false;
  /**
   * Set when the desktop size changes or everything is cleared; EOS then asks the machine for a
   * full repaint.
   */
  private boolean dimensionsChanged = false;
  private final ShareMachine machine;
  private RemoteControlMachine rcMachine;
    
  public AppShareMachine(ShareMachine machine) {
  	this.machine = machine;
  	this.rcMachine = new RemoteControlMachine(machine.client());
  }
  
  @Override public void init() {
  	this.alive = true;
  	
  	// Without a scheduler no periodic task runs, so syncs happen only through shareStreamSync.
  	if (!syncTaskScheduled && machine.client().scheduler() != null) {
	  	this.syncTaskScheduled = true;
	  	// every 100ms, sync if the sync timeout has passed and tick the remote control
	  	machine.client().scheduler().scheduleTask(new Runnable() {
	  		@Override
	  		public void run() {
	  			if (alive) {
		  			long to = syncTimeout;
		  			if (to!=0 && to <= Clock.lastKnownTimeMillis()) {
		  				log.info("sync timeout " + to);
		  				shareStreamSync();
		  			}
		  			rcMachine.tick();
		  			machine.client().scheduler().scheduleTask(this, 100);
	  			} else {
	  				syncTaskScheduled = false;
	  			}
	  		}
	  	}, 100);
  	}
  }
  
  @Override public void reset() {
		resetSurface();
  	// Only the surface is disposed; screen contents stay, so a later update can build a new
  	// surface from them.
  	alive = false;
  }
  
  private void resetSurface() {
  	if (surface != null) {
  		surface.dispose();
  		surface = null;
  	}
  }

  @Override public int width() {
    return screen.width;
  }

  @Override public int height() {
    return screen.height;
  }
  
  @Override public Surface update() {
    return update(false);
  }
  
  /** Recreates the surface if its size no longer matches and repaints it if required;
   * returns null while the screen has no size */
	public Surface update(boolean updateSurface) {
    if (width()>0 && height()>0) {
	    // Any mismatch in the scaled or logical size forces a new surface, which is then painted
	    // in full.
	    Rectangle r = machine.scale(width(), height(), true, false);
	    if (surface==null 
	    ||  surface.scaledWidth()!=r.width
	    ||  surface.scaledHeight()!=r.height
	    ||  surface.logicalWidth()!=width() 
	    ||  surface.logicalHeight()!=height()) {
	      updateSurface = true;
	      resetSurface();
	      surface = machine.client().makeSurface(width(), height(), r.width,r.height);
	    }
	    if (updateSurface) {
	    	surface.beginPaint();
	    	try {
	    		update(surface);
	    	} finally {
	    		// Clearing the clip after each paint means the next paint covers only areas added
	    		// by later repaint calls.
	    		surface.setClip(Rectangle.Empty);
	    		surface.endPaint();
	    	}
	    }
	    return surface;
    } else {
    	return null;
    }
	}

  /** Applies visible areas to a {@link Surface} instance */
	private void update(Surface target) {
    screen.draw(target, this);
    // Negative positions, such as -64 after a full dispose, hide the pointer.
    if (screen.mouseX>=0 && screen.mouseY>=0) {
    	Cursor c = screen.cursor; 
    	if (c==null) { 
    		c = screen.cursor = defaultCursor(); 
    	}
      // draw mouse cursor
      if (c!=null && c.image==null) {
      	// The cursor image is built from its raw data on first draw and then cached; a failure is
      	// logged and the pointer is not drawn.
      	try {
	        c.image = surface.makeImage(3, 
	          c.data, c.width, c.height);
      	} catch (Exception e) {
      		log.log(Level.WARNING, null, e);
      	}
      }
      int x = screen.mouseX;
      int y = screen.mouseY;
      if (c!=null && c.image != null) {
        // Subtracting the hotspot puts the pointer's active point on the mouse position.
        x -= c.xHotspot;
        y -= c.yHotspot;
        // A non-zero extra argument is passed to draw only while this client is in control;
        // checkContext repaints the cursor whenever that status flips.
        target.draw(c.image, x, y, nowInControl ? 0x888FC26D : 0);
      }
    }
	}

	@Override public void handleVisible(Rectangle area) {
  	if (surface!=null) {
    	// Adding the area to the clip makes the next paint cover it.
    	surface.setClip(surface.logicalClip().union(area));
    }
  }

	private Cursor defaultCursor() {
		if (defaultCursor == null) {
	    Surface.Image i = defaultPointer();
	    if (i != null) {
	      // Hotspot 0,0 puts the top-left of pointer.png on the mouse position; id 0 matches the
	      // id for which shareStreamCursor does not warn.
	      defaultCursor = new Cursor(0,(byte)i.getWidth(),(byte)i.getHeight(),(byte)0,(byte)0,null);
	      defaultCursor.image = i;
	    }
		}
		return defaultCursor;
	}
	
  private Surface.Image defaultPointer() {
		if (defaultPointer==null) {
  		// Cached after the first successful load; if loading yields null, it is tried again on
  		// each use.
  		defaultPointer = machine.client().loadImage("pointer.png");
		}
		return defaultPointer;
	}
  
  @Override public Surface.Image getDefaultWallpaper() {
		if (defaultWallpaper==null) {
  		defaultWallpaper = machine.client().loadImage("not_shared_wallpaper.png");
		}
		return defaultWallpaper;
	}
  
  private boolean checkContext() {
		int context = machine.client().getContext();
		// Context 0 never counts as in control, even though the set holds desktopController, which
		// starts at 0.
		boolean inControl = context!=0 && controllers.contains(context);
		boolean updated = false;
		if (nowInControl != inControl) {
			nowInControl = inControl;
			repaintCursor();
			updated = true;
		}
		return updated;
	}
  
  private void updateControllers() {
  	synchronized (controllers) {
    	// Rebuilt from scratch so that controllers of removed windows drop out.
    	controllers.clear();
    	controllers.set(desktopController);
      for (Entry<Short, Window> e: screen.windows) {
      	controllers.set(e.value().controller);
      }
  	}
  	// Only a change in control status is passed on to the remote-control machine.
  	boolean wasUpdated = checkContext();
  	if (wasUpdated) {
  		rcMachine.setControlling(nowInControl);
  	}
  }
  private void updateContext() {
    // Windows and blocks are created on first reference, so later commands for the current context
    // find them.
    if (window>=0) {
      Window w = screen.windows.get(window);
      if (w==null) { 
        w = new Window(window);
        screen.windows.set(window,w);
        updateControllers();
      }
      if (block>=0 && !w.blocks.containsKey(block)) {
        Block b = new Block(block);
        w.blocks.set(block,b);
      }
    }
  }
  private void repaintCursor() {
  	if (screen.cursor != null) {
  		// Covers the cursor's box at the position adjusted by its hotspot; callers invoke it
  		// before and after a change so both the old and the new spots are redrawn.
  		repaint(screen.mouseX-screen.cursor.xHotspot,screen.mouseY-screen.cursor.yHotspot,screen.cursor.width,screen.cursor.height);
  	}
  }
  private void repaint(Window w) {
    repaint(w.x,w.y,w.width,w.height);
  }
  private void repaint(int x, int y, int w, int  h) {
    repaint(new Rectangle(x,y,w,h));
  }
  private void repaint(Rectangle r) {
    // Visibles are recalculated first, so areas reported through handleVisible also end up in the
    // clip.
    maybeRecalculateVisibles();
    if (surface!=null) {
      surface.setClip(surface.logicalClip().union(r));
    }
  	// The first repaint after a sync starts the two-second deadline, and later repaints do not
  	// push it back.
  	if (syncTimeout == 0) {
  		syncTimeout = Clock.lastKnownTimeMillis() + 2000;
  	}
  }
  private void maybeRecalculateVisibles() {
    if (dirtyVisibles) {
      dirtyVisibles = false;
      // this will recalculate the visibles and call handleVisible
      screen.recalculateVisibles(this);
    }
  }

  @Override public void shareStreamSetWindow(short window) {
    this.window = window;
    updateContext();
  }
  @Override public void shareStreamSetBlock(short block) {
    this.block = block;
    updateContext();
  }
  @Override public void shareStreamDispose() {
    // With a window and a block set, only that block goes; with only a window, the window and all
    // its block images go; with no window, the whole screen is cleared.
    if (window>=0) {
      if (block>=0) {
        Window w = screen.windows.get(window);
        Block b = w.blocks.remove(block);
        if (b != null && b.image != null) {
        	b.image.flush();
        }
      } else {
        Window w = screen.windows.remove(window);
        if (w != null) {
        	for(TreeMap.Iterator<Short, Block> i = w.blocks.iterator(); i.hasNext(); ) {
        		Surface.Image image = i.next().value().image;
        		if (image != null) {
        			image.flush();
        		}
        	}
        }
        // Removing a window uncovers the windows beneath it, so visible areas must be
        // recalculated.
        dirtyVisibles = true;
        updateControllers();
      }
    } else {
      // clear everything
    	desktopController = 0;
    	nowInControl = false;
    	rcMachine.setControlling(false);
      window = -1;
      block = -1;
      // Negative coordinates keep update from drawing a pointer until the next mouse position
      // arrives.
      screen.mouseX = -64;
      screen.mouseY = -64;
      for(TreeMap.Iterator<Short, Window> wi = screen.windows.iterator(); wi.hasNext(); ) {
    		for(TreeMap.Iterator<Short, Block> bi = wi.next().value().blocks.iterator(); bi.hasNext(); ) {
    			Surface.Image image = bi.next().value().image;
    			if (image != null) {
    				image.flush();
    			}
    		}
      }
      screen.windows.clear();
      screen.cursor = null;
      cursors.clear();
      dimensionsChanged = true;
      dirtyVisibles = true;
    }
  }
  
  @Override public void shareStreamShared(boolean shared) {
    Window w = screen.windows.get(window);
    w.shared = shared;
    repaint(w);
  }
  
  @Override public void shareStreamController(int id) {
  	if (window >= 0) {
	    Window w = screen.windows.get(window);
	    w.controller = id;
  	} else {
  		desktopController = id;
  	}
  	updateControllers();
  }
  
  @Override public void shareStreamX(short x) {
    Window w = screen.windows.get(window);
    w.x = x;
    dirtyVisibles = true;
  }
  @Override public void shareStreamY(short y) {
    Window w = screen.windows.get(window);
    w.y = y;
    dirtyVisibles = true;
  }
  @Override public void shareStreamZ(short z) {
    Window w = screen.windows.get(window);
    w.z = z;
    dirtyVisibles = true;
  }
  @Override public void shareStreamWidth(short width) {
  	if (window >= 0) {
	    Window w = screen.windows.get(window);
	    w.width = width;
  	} else {
  		// With no window selected, the size applies to the whole screen and triggers a full
  		// repaint at EOS.
  		screen.setWidth(width);
  		dimensionsChanged = true;
  	}
    dirtyVisibles = true;
  }
  @Override public void shareStreamHeight(short height) {
  	if (window >= 0) {
	    Window w = screen.windows.get(window);
	    w.height = height;
  	} else {
  		screen.setHeight(height);
  		dimensionsChanged = true;
  	}
    dirtyVisibles = true;
  }
  /** Windows and block must have been set before. Affected image is repainted */
  @Override public void shareStreamData(byte encoding, ByteBuffer data) {
    Window w = screen.windows.get(window);
    if (w==null) { throw new NullPointerException("no such window: " + window); }
    Block b = w.blocks.get(block);
    if (b==null) { throw new NullPointerException("no such window: " + block); }
    // The cached image of the old data is flushed so no stale image of this block remains.
    if (b.image != null) {
    	b.image.flush();
    	b.image = null;
    }
    b.encoding = encoding;
    b.data = data;
    // Only this block's area on screen is marked for repaint.
    repaint(Screen.areaOf(w,b));
  }
  /** May be called before the pointer bitmap is defined**/
	@Override public void shareStreamMousePosition(short x, short y) {
		// Repaints the old pointer area before moving, so the pointer is erased there.
		repaintCursor();
		screen.mouseX = x;
		screen.mouseY = y;
    if (screen.cursor != null) {
      repaintCursor();
    } else {
      // Without a cursor its size is unknown, so a 48 by 48 area at the new position is repainted.
      repaint(screen.mouseX,screen.mouseY,48,48);
    }
	}
	
	/** Selects the given cursor; unknown ids fall back to the default pointer on the next paint */
	@Override public void shareStreamCursor(int id) {
		repaintCursor();
		// Repainting before and after the switch covers both the old and the new pointer's bounds.
		Cursor c = cursors.get(id);
		if (c == null) {
			if (id != 0) {
				log.warning("no such pointer: " + id);
			}
			screen.cursor = null;
		} else {
			screen.cursor = c;
		}
		repaintCursor();
	}
	
	@Override public void shareStreamDefineCursor(int id, byte width, byte height, byte xHotspot, byte yHotspot, ByteBuffer data) {
		Cursor c = new Cursor(id, width, height, xHotspot, yHotspot, data);
		// A redefinition replaces the earlier cursor with the same id, but screen.cursor keeps the
		// old object until the id is selected again.
		cursors.set(c.id, c);
	}
	
	@Override public void shareStreamSync() {
		// Clearing the deadline lets the next repaint start a new two-second window.
		syncTimeout = 0;
		machine.repaint(surface);
    if (surface!=null) { update(true); }
	}

	/** <p>
	 * If dimensions changed, calls {@link Machine#repaint(Surface)}.
	 * <p> 
	 * If visible components changed, recalculates them and repaints.
	 */
	@Override public void shareStreamEOS() {
		if (dimensionsChanged) {
			dimensionsChanged = false;
			machine.repaint(null);
		}
		if (dirtyVisibles) {
			dirtyVisibles = false;
			screen.recalculateVisibles(this);
			// With a surface, the clip gathered during recalculation is repainted; without one,
			// the owner is asked to repaint.
			if (surface != null) {
				repaint(surface.logicalClip());
			} else {
				machine.repaint(null);
			}
		}
		
	}
  
}
