/*
 * Turns whiteboard protocol messages into drawing calls on a ShareListener and pointer definitions
 * on a PointerListener. register builds three maps that the receivers it installs share: server
 * type names mapped to locally assigned bytes, visible pointers by id, and open paths by id.
 * Pointer messages call the listener directly, while path redraws, path erasure and clearing run
 * on the supplied Executor. A DefinePointerType must come before any AddOrUpdatePointer that uses
 * its type, and a StartPath before any AddToPath for its path, because the lookups expect the
 * entry to exist.
 */
package com.ixdero.client.android.webmeeting.handlers;

import com.ixdero.client.android.webmeeting.ui.UserInterface.PointerListener;
import com.ixdero.messaging.MessageHandler;
import com.ixdero.messaging.MessageReceiver;
import com.ixdero.nat.logic.share.ShareListener;
import com.ixdero.protocol.shared.WhiteboardDisplay.AddOrUpdatePointer;
import com.ixdero.protocol.shared.WhiteboardDisplay.AddToPath;
import com.ixdero.protocol.shared.WhiteboardDisplay.Clear;
import com.ixdero.protocol.shared.WhiteboardDisplay.DefinePointerType;
import com.ixdero.protocol.shared.WhiteboardDisplay.ErasePath;
import com.ixdero.protocol.shared.WhiteboardDisplay.ErasePointer;
import com.ixdero.protocol.shared.WhiteboardDisplay.StartPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WhiteboardDisplayHandler {
    private static final Logger log = Logger.getLogger("WhiteboardDisplayHandler");

	public static void register(final PointerListener pointerListener,
			final ShareListener listener, MessageHandler handler, final Executor taskHandler) {
		// assign a byte type to each string type from the server
		final Map<String, Byte> types = new HashMap<String, Byte>();

		handler.register(new MessageReceiver<DefinePointerType>() {

			// Counter local to one registration; the first defined type gets byte 0, the next gets
			// 1, and so on.
			byte nextType = 0;

			@Override
			public void receiveMessage(DefinePointerType msg) {
				int hotSpotX = 0;
				int hotSpotY = 0;

				if (msg.hasHotSpot()) {
					hotSpotX = msg.getHotSpot().getX();
					hotSpotY = msg.getHotSpot().getY();
				}

				byte type = nextType++;
				// Defining the same type name again maps it to a new byte, and pointers already
				// shown keep their old byte.
				types.put(msg.getType(), type);
				pointerListener.definePointer(type,
						msg.hasImage() ? msg.getImage().asReadOnlyByteBuffer()
								: null, hotSpotX, hotSpotY);
			}
		}, DefinePointerType.class);

		// pointers currently visible in the display
		final Map<String, Pointer> pointers = new HashMap<String, Pointer>();

		handler.register(new MessageReceiver<AddOrUpdatePointer>() {

			@Override
			public void receiveMessage(AddOrUpdatePointer msg) throws Exception {
				byte type = types.get(msg.getType());
				Pointer pointer = pointers.get(msg.getPointer());

				// With the same id and type, the glyph is moved at its existing depth and the
				// message depth is ignored. Otherwise any old glyph is erased at its depth, and a
				// new one is drawn at the message depth.
				if (pointer != null && pointer.type == type) {
					// update
					listener.shareStreamMoveGlyph(-1, pointer.depth, msg
							.getPosition().getX(), msg.getPosition().getY());
				} else {
					// replace
					if (pointer != null)
						listener.shareStreamErase(-1,
								pointers.remove(msg.getPointer()).depth);

					pointers.put(msg.getPointer(), pointer = new Pointer(msg
							.getDepth(), type));
					listener.shareStreamGlyph(-1, pointer.depth, pointer.type,
							msg.getPosition().getX(), msg.getPosition().getY());
				}
			}
		}, AddOrUpdatePointer.class);

		handler.register(new MessageReceiver<ErasePointer>() {

			@Override
			public void receiveMessage(ErasePointer msg) throws Exception {
				listener.shareStreamErase(-1, pointers.remove(msg.getPointer()).depth);
			}
		}, ErasePointer.class);

		// current paths in the display
		final Map<String, Path> paths = new HashMap<String, Path>();

		handler.register(new MessageReceiver<StartPath>() {

			@Override
			public void receiveMessage(StartPath msg) {
				paths.put(msg.getPath(), new Path(msg.getDepth(), msg
						.getColor(), msg.getRadius(), msg.getStart().getX(), msg
						.getStart().getY()));
			}
		}, StartPath.class);

		handler.register(new MessageReceiver<AddToPath>() {

			@Override
			public void receiveMessage(final AddToPath msg) throws Exception {
				final Path path = paths.get(msg.getPath());
				path.lastAdd = msg;
				path.coordinates.add(msg.getPosition().getX());
				path.coordinates.add(msg.getPosition().getY());

				// Every point schedules a redraw, but the lastAdd check lets only the task for the
				// newest point draw. For example, if three points arrive before any task runs, the
				// first two tasks do nothing and the third draws all the points.
				taskHandler.execute(new Runnable() {
					public void run() {
						try {
							if (path.lastAdd == msg) {
								listener.shareStreamErase(-1, path.depth);
								// Draws one segment between each pair of consecutive points. For
								// coordinates [10,20,30,40,50,60] there are 3 points, so i takes
								// the values 1 and 2, giving the segments (10,20)-(30,40) and
								// (30,40)-(50,60).
								for (int i = 1; i < path.coordinates.size() / 2; i++)
									listener.shareStreamLine(-1, (byte) 0,
											path.color, (byte) path.radius, x(
													path, i - 1), y(path,
													i - 1), x(path, i), y(path,
													i));
								listener.shareStreamName(-1, path.depth);
							}
						} catch (Exception e) {
							log.log(Level.WARNING, null, e);
						}
					}
				});
			}
		}, AddToPath.class);

		handler.register(new MessageReceiver<ErasePath>() {

			@Override
			public void receiveMessage(ErasePath msg) throws Exception {
				// The path leaves the map at once, so a later AddToPath with this id finds
				// nothing; the erase task uses the depth captured here.
				final Path path = paths.remove(msg.getPath());
				taskHandler.execute(new Runnable() {
					@Override
					public void run() {
						try {
							listener.shareStreamErase(-1, path.depth);
						} catch (Exception e) {
							log.log(java.util.logging.Level.WARNING, null, e);
						}
					}
				});
			}
		}, ErasePath.class);

		handler.register(new MessageReceiver<Clear>() {

			@Override
			public void receiveMessage(Clear msg) throws Exception {
				taskHandler.execute(new Runnable() {
					@Override
					public void run() {
						try {
							listener.shareStreamClear();
						} catch (Exception e) {
							log.log(java.util.logging.Level.WARNING, null, e);
						}
					}
				});
				// The maps are emptied on the receiving thread right away, without waiting for the
				// queued clear to run.
				pointers.clear();
				paths.clear();
			}
		}, Clear.class);
	}

	/**
	 * Point i is stored at indices 2i (x) and 2i+1 (y) of the flat coordinate list.
	 */
	private static int x(Path path, int i) {
		return path.coordinates.get(i * 2);
	}

	private static int y(Path path, int i) {
		return path.coordinates.get(i * 2 + 1);
	}

	private static class Pointer {
		public final int depth;
		public final byte type;

		public Pointer(final int depth, final byte type) {
			this.depth = depth;
			this.type = type;
		}
	}

	/**
	 * The coordinates are a flat list of x, y pairs that begins with the start point; lastAdd is
	 * the newest AddToPath, which tells the scheduled redraws which one may draw.
	 */
	private static class Path {
		public final int radius;
		public final int depth;
		public final int color;
		public final List<Integer> coordinates = new ArrayList<Integer>();
		public AddToPath lastAdd;

		public Path(final int depth, final int color, final int radius,
				final int x, final int y) {
			this.depth = depth;
			this.color = color;
			this.radius = radius;
			coordinates.add(x);
			coordinates.add(y);
		}
	}
}
