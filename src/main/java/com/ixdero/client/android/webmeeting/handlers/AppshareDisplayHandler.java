/*
 * Turns incoming appshare and display protocol messages into calls on a ShareListener, mostly as
 * byte-tagged block payloads and window, cursor and mode updates. register attaches one receiver
 * per message type to the MessageHandler. Most receivers first set the listener's current window
 * and block, then send data or state, so each payload lands on the target chosen just before it.
 * The receivers share captured state: the current presenter and mode, and a map from cursor names
 * to numeric ids that DefineCursor fills and SetCursor reads. Cursor images are decoded through
 * the image loader and deflate-compressed before they are passed on.
 */
package com.ixdero.client.android.webmeeting.handlers;

import com.ixdero.client.android.webmeeting.ui.UserInterface;
import com.ixdero.messaging.MessageHandler;
import com.ixdero.messaging.MessageReceiver;
import com.ixdero.nat.io.BufferInputStream;
import com.ixdero.protocol.messaging.Bridge.BufferOutputStream;
import com.ixdero.nat.io.StreamUtil;
import com.ixdero.nat.logic.share.ShareListener;
import com.ixdero.protocol.shared.AppshareDisplay;
import com.ixdero.protocol.shared.Display;
import com.ixdero.shared.util.Base36;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class AppshareDisplayHandler {

    private static final Logger log = Logger.getLogger(AppshareDisplayHandler.class.getSimpleName());

    public static void register(final UserInterface.ImageLoader imageLoader, final ShareListener listener, MessageHandler handler) {
        handler.register(new MessageReceiver<AppshareDisplay.AddOrUpdateSolidBlock>() {
            @Override
            public void receiveMessage(AppshareDisplay.AddOrUpdateSolidBlock message) throws Exception {
                // Window and block ids are narrowed to short, so values above 32767 wrap to
                // negative numbers.
                listener.shareStreamSetWindow((short) message.getHeader().getWindow());
                listener.shareStreamSetBlock((short) message.getHeader().getBlock());

                // The solid payload is six bytes: three 0xff bytes in the mask slot, then the
                // colour's high, middle and low bytes. For example, colour 0x12AB34 gives ff ff ff
                // 12 ab 34.
                ByteBuffer buffer = ByteBuffer.allocate(6);
                // transparent
                buffer.put((byte) 0xff);
                buffer.put((byte) 0xff);
                buffer.put((byte) 0xff);
                // color
                buffer.put((byte) ((message.getColor() >> 16) & 255));
                buffer.put((byte) ((message.getColor() >> 8) & 255));
                buffer.put((byte) ((message.getColor()) & 255));

                ((Buffer) buffer).flip();

                // Type tags identify the payload layout: 0 solid, 1 palette, 2 direct, 3 JPEG.
                listener.shareStreamData((byte) 0, buffer);
            }
        }, AppshareDisplay.AddOrUpdateSolidBlock.class);
        handler.register(new MessageReceiver<AppshareDisplay.AddOrUpdatePaletteBlock>() {
            @Override
            public void receiveMessage(AppshareDisplay.AddOrUpdatePaletteBlock message) throws Exception {
                listener.shareStreamSetWindow((short) message.getHeader().getWindow());
                listener.shareStreamSetBlock((short) message.getHeader().getBlock());

                // The read-only views are sized by remaining(), so the output buffer is allocated
                // to hold exactly the palette and pixel bytes.
                ByteBuffer palette = message.getPaletteBody().asReadOnlyByteBuffer();
                ByteBuffer pixels = message.getPixels().asReadOnlyByteBuffer();

                // The 4 covers three mask bytes plus one palette-size byte. For example, a 12-byte
                // palette and 100 pixel bytes give a 116-byte buffer.
                ByteBuffer buffer = ByteBuffer.allocate(4 + palette.remaining() + pixels.remaining());
                // transparent
                buffer.put((byte) ((message.getMask() >> 16) & 255));
                buffer.put((byte) ((message.getMask() >> 8) & 255));
                buffer.put((byte) ((message.getMask()) & 255));
                // palette size
                buffer.put((byte) message.getPaletteSize());
                // palette
                buffer.put(palette);
                // pixels
                buffer.put(pixels);

                ((Buffer) buffer).flip();

                listener.shareStreamData((byte) 1, buffer);
            }
        }, AppshareDisplay.AddOrUpdatePaletteBlock.class);
        handler.register(new MessageReceiver<AppshareDisplay.AddOrUpdateDirectBlock>() {
            @Override
            public void receiveMessage(AppshareDisplay.AddOrUpdateDirectBlock message) throws Exception {
                listener.shareStreamSetWindow((short) message.getHeader().getWindow());
                listener.shareStreamSetBlock((short) message.getHeader().getBlock());

                ByteBuffer pixels = message.getPixels().asReadOnlyByteBuffer();

                // Direct blocks have no palette, so the payload is just the 3 mask bytes followed
                // by the pixels.
                ByteBuffer buffer = ByteBuffer.allocate(3 + pixels.remaining());
                // transparent
                buffer.put((byte) ((message.getMask() >> 16) & 255));
                buffer.put((byte) ((message.getMask() >> 8) & 255));
                buffer.put((byte) ((message.getMask()) & 255));
                // pixels
                buffer.put(pixels);

                ((Buffer) buffer).flip();

                listener.shareStreamData((byte) 2, buffer);
            }
        }, AppshareDisplay.AddOrUpdateDirectBlock.class);
        handler.register(new MessageReceiver<AppshareDisplay.AddOrUpdateJpegBlock>() {
            @Override
            public void receiveMessage(AppshareDisplay.AddOrUpdateJpegBlock message) throws Exception {
                listener.shareStreamSetWindow((short) message.getHeader().getWindow());
                listener.shareStreamSetBlock((short) message.getHeader().getBlock());
                // JPEG data is sent as the raw image bytes, with no mask prefix, so no flip is
                // needed.
                listener.shareStreamData((byte) 3, ByteBuffer.wrap(message.getImage().toByteArray()));
            }
        }, AppshareDisplay.AddOrUpdateJpegBlock.class);
        handler.register(new MessageReceiver<AppshareDisplay.SetViewingArea>() {
            @Override
            public void receiveMessage(AppshareDisplay.SetViewingArea message) throws Exception {
                // Window and block are set to -1 before the size calls, the same marker this code
                // uses for every message that is not tied to a block.
                listener.shareStreamSetWindow((short) -1);
                listener.shareStreamSetBlock((short) -1);
                listener.shareStreamWidth((short) message.getBounds().getWidth());
                listener.shareStreamHeight((short) message.getBounds().getHeight());
            }
        }, AppshareDisplay.SetViewingArea.class);
        handler.register(new MessageReceiver<AppshareDisplay.AddOrUpdateWindow>() {
            @Override
            public void receiveMessage(AppshareDisplay.AddOrUpdateWindow message) throws Exception {
                listener.shareStreamSetWindow((short) message.getWindow());
                listener.shareStreamSetBlock((short) -1);
                listener.shareStreamX((short) message.getBounds().getX());
                listener.shareStreamY((short) message.getBounds().getY());
                listener.shareStreamZ((short) message.getZOrder());
                listener.shareStreamWidth((short) message.getBounds().getWidth());
                listener.shareStreamHeight((short) message.getBounds().getHeight());
                listener.shareStreamShared(message.getShared());
                // The controller string is Base36-decoded to a number, and 0 is sent when the
                // message has no controller.
                listener.shareStreamController(message.hasController() ? Base36.decode(message.getController()) : 0);
            }
        }, AppshareDisplay.AddOrUpdateWindow.class);

        // mode codes: 0 nothing, 1 appshare, 2 slides, 3 polling, 4 video
        final String[] presenter = new String[] { "0" };
        // Single-element arrays let the anonymous receivers below update shared values. Until the
        // first Select or SetPresenter arrives, mode is 2 and presenter is "0".
        final int[] mode = new int[] { 2 };
        handler.register(new MessageReceiver<Display.Select>() {
            @Override
            public void receiveMessage(Display.Select message) throws Exception {
                // A mode outside these five cases leaves mode[0] unchanged, so the previous value
                // is reported again.
                switch (message.getMode()) {
                    case NOTHING:
                        mode[0] = 0;
                        break;
                    case APPSHARE:
                        mode[0] = 1;
                        break;
                    case SLIDES:
                        mode[0] = 2;
                        break;
                    case POLLING:
                        mode[0] = 3;
                        break;
                    case VIDEO:
                        mode[0] = 4;
                        break;
                }
                listener.shareStreamSetWindow((short) -1);
                listener.shareStreamSetBlock((short) -1);
                // Select and SetPresenter both report the current mode and presenter pair, so a
                // change to either one sends the full combined state.
                listener.shareStreamNowShowing(mode[0], Base36.decode(presenter[0]));
            }
        }, Display.Select.class);
        handler.register(new MessageReceiver<AppshareDisplay.SetPresenter>() {
            @Override
            public void receiveMessage(AppshareDisplay.SetPresenter message) throws Exception {
                // The raw presenter string is stored and Base36-decoded on every report, including
                // later Select messages.
                presenter[0] = message.getPresenter();
                listener.shareStreamSetWindow((short) -1);
                listener.shareStreamSetBlock((short) -1);
                listener.shareStreamNowShowing(mode[0], Base36.decode(presenter[0]));
            }
        }, AppshareDisplay.SetPresenter.class);
        handler.register(new MessageReceiver<AppshareDisplay.DeleteWindow>() {
            @Override
            public void receiveMessage(AppshareDisplay.DeleteWindow message) throws Exception {
                listener.shareStreamSetWindow((short) message.getWindow());
                listener.shareStreamSetBlock((short) -1);
                // Dispose applies to the window id just set, with block -1.
                listener.shareStreamDispose();
            }
        }, AppshareDisplay.DeleteWindow.class);
        handler.register(new MessageReceiver<AppshareDisplay.SetMousePosition>() {
            @Override
            public void receiveMessage(AppshareDisplay.SetMousePosition message) throws Exception {
                listener.shareStreamMousePosition((short) message.getPosition().getX(), (short) message.getPosition().getY());
            }
        }, AppshareDisplay.SetMousePosition.class);

        // Maps each cursor name to the numeric id given to the listener. The map is shared by
        // DefineCursor and SetCursor.
        final Map<String, Integer> cursors = new HashMap<>();
        handler.register(new MessageReceiver<AppshareDisplay.DefineCursor>() {
            // Ids start at 1, which keeps 0 free for the unknown-cursor case in SetCursor.
            // Defining the same name again gives it a fresh id and overwrites the map entry.
            int nextId = 1;
            @Override
            public void receiveMessage(AppshareDisplay.DefineCursor message) throws Exception {
                int id = nextId++;
                cursors.put(message.getCursor(), id);

                UserInterface.Image image = imageLoader.loadImage(message.getImage().asReadOnlyByteBuffer());

                int hotspotX;
                int hotspotY;
                // Without a hot spot in the message, the cursor's hot spot defaults to the
                // top-left corner (0, 0).
                if (message.hasHotSpot()) {
                    hotspotX = message.getHotSpot().getX();
                    hotspotY = message.getHotSpot().getY();
                } else {
                    hotspotX = 0;
                    hotspotY = 0;
                }

                // Width, height and hot spot are cast to byte, so values above 127 become
                // negative; a width of 200 is passed as -56. The ARGB pixels go through compress
                // first.
                listener.shareStreamDefineCursor(id, (byte) image.width, (byte) image.height, (byte) hotspotX, (byte) hotspotY, compress(ByteBuffer.wrap(image.argbPixels)));
            }
        }, AppshareDisplay.DefineCursor.class);
        handler.register(new MessageReceiver<AppshareDisplay.SetCursor>() {
            @Override
            public void receiveMessage(AppshareDisplay.SetCursor message) throws Exception {
                Integer cursor = cursors.get(message.getCursor());
                // A name that was never defined maps to cursor id 0.
                listener.shareStreamCursor((cursor == null ? 0 : cursor));
            }
        }, AppshareDisplay.SetCursor.class);
        handler.register(new MessageReceiver<AppshareDisplay.Flush>() {
            @Override
            public void receiveMessage(AppshareDisplay.Flush message) throws Exception {
                listener.shareStreamEOS();
            }
        }, AppshareDisplay.Flush.class);
        handler.register(new MessageReceiver<AppshareDisplay.Reset>() {
            @Override
            public void receiveMessage(AppshareDisplay.Reset message) throws Exception {
                listener.shareStreamSetWindow((short) -1);
                listener.shareStreamSetBlock((short) -1);
                // Reset disposes with both window and block at -1, where DeleteWindow names a
                // specific window.
                listener.shareStreamDispose();
            }
        }, AppshareDisplay.Reset.class);
        handler.register(new MessageReceiver<AppshareDisplay.Sync>() {
            @Override
            public void receiveMessage(AppshareDisplay.Sync message) throws Exception {
                listener.shareStreamSync();
            }
        }, AppshareDisplay.Sync.class);
    }

    /**
     * The output is sized to the input plus 1% plus 12 bytes, as room for deflate output. For
     * example, a 32x32 ARGB cursor has 4096 bytes, so the capacity is ceil(4136.96) + 12 = 4149.
     * The Deflater uses level 7.
     */
    private static ByteBuffer compress(ByteBuffer argb) {
        ByteBuffer compressed = ByteBuffer.allocate((int) Math.ceil(argb.remaining() * 1.01) + 12);
        Deflater deflater = new Deflater(7);
        DeflaterOutputStream out = new DeflaterOutputStream(new BufferOutputStream(compressed), deflater);
        try {
            // close finishes the deflate stream and writes its remaining output into the buffer.
            // An IOException is rethrown unchecked.
            StreamUtil.pipe(new BufferInputStream(argb), out);
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // A Deflater passed in is not ended by closing the stream, so its native memory is
            // freed here.
            deflater.end();
        }
        ((Buffer) compressed).flip();
        // The returned buffer is flipped, with position zero and limit at the compressed length.
        return compressed;
    }

}
