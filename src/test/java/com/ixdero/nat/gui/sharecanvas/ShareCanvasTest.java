/*
 * Exercises the share canvas code through three tests. Raster.decode is fed rows built by encoded,
 * each with a leading raw part and a zlib-compressed remainder. A ShareMachine is driven by
 * share-stream calls against reflective proxies for its Client and Surface; the proxy records
 * every fill as a hex color and a rectangle, so window stacking can be checked. A PollDisplay is
 * rendered on a PollCanvas proxy that records bar calls.
 */
package com.ixdero.nat.gui.sharecanvas;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import com.ixdero.shared.xmlrpc.PollResponse;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ShareCanvasTest {

    /** The first {@code raw} bytes as they are, then the rest zlib-compressed. */
    private static byte[] encoded(int raw, int... bytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(out);
        for (int i = 0; i < bytes.length; i++) {
            (i < raw ? out : z).write(bytes[i]);
        }
        z.close();
        return out.toByteArray();
    }

    private static int[] decode(int format, int width, byte[] data) throws Exception {
        int[] pixels = new int[width];
        // Decodes a single row of width pixels with fresh scratch buffers and a new Inflater per
        // call.
        Raster.decode(format, data, 0, data.length, width, 1, pixels, new byte[16384], new byte[768], new Inflater());
        return pixels;
    }

    @Test
    public void rasterDecodesPackedPalettesMaskedAndPackedDirectPixelsAndCursors() throws Exception {
        assertArrayEquals(new int[] {0xffff0000, 0xff0000ff},
                decode(0, 2, encoded(8, 0xf8, 0xfc, 0xf8, 2, 0xf8, 0x00, 0x00, 0x1f, 0, 1)));
        assertArrayEquals(new int[] {0xffff0000, 0xff00ff00},
                decode(1, 2, encoded(3, 0xf8, 0xfc, 0xf8, 0xf8, 0, 0, 0, 0xfc, 0)));
        assertArrayEquals(new int[] {0xffff0000, 0xff00ff00, 0xff0000ff},
                decode(1, 3, encoded(3, 0xe0, 0xe0, 0xc0, 0xe0, 0x1c, 0x03)));
        // All four bytes are compressed and come back as one ARGB pixel with alpha 0x80, so a
        // partly transparent alpha survives.
        assertArrayEquals(new int[] {0x80112233}, decode(3, 1, encoded(0, 0x80, 0x11, 0x22, 0x33)));
    }

    /**
     * Sets up window id with block -1. Its width is 128 - x, so it reaches the right edge: id 2 at
     * x 64 covers 64..128.
     */
    private static void window(ShareMachine m, int id, int x, int z, boolean shared) throws Exception {
        m.shareStreamSetWindow((short) id);
        m.shareStreamSetBlock((short) -1);
        m.shareStreamX((short) x);
        m.shareStreamY((short) 0);
        m.shareStreamZ((short) z);
        m.shareStreamWidth((short) (128 - x));
        m.shareStreamHeight((short) 64);
        m.shareStreamShared(shared);
        m.shareStreamController(0);
    }

    /**
     * Always writes into window 1, giving three -1 bytes and then rgb's red, green and blue bytes,
     * with format 0.
     */
    private static void solid(ShareMachine m, int block, int rgb) throws Exception {
        m.shareStreamSetWindow((short) 1);
        m.shareStreamSetBlock((short) block);
        m.shareStreamData((byte) 0, ByteBuffer.wrap(new byte[] {-1, -1, -1, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb}));
    }

    @Test
    public void aWindowAboveHidesTheBlocksUnderItUntilItIsDeleted() throws Exception {
        List<String> fills = new ArrayList<String>();
        Rectangle[] clip = {new Rectangle(0, 0, 128, 64)};
        int[] color = {0};
        // The clip sits in a one-slot array so that setClip and logicalClip share it; the surface
        // reports 128 by 64.
        Surface surface = (Surface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Surface.class}, (p, method, a) -> {
            switch (method.getName()) {
                case "logicalWidth": case "scaledWidth": return 128;
                case "logicalHeight": case "scaledHeight": return 64;
                case "logicalClip": return clip[0];
                case "setClip": clip[0] = (Rectangle) a[0]; return null;
                case "setColor": color[0] = (Integer) a[0]; return null;
                case "fill": fills.add(Integer.toHexString(color[0]) + " " + a[0]); return null;
                default: return null;
            }
        });
        ShareMachine m = new ShareMachine((ShareMachine.Client) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ShareMachine.Client.class}, (p, method, a) -> {
            switch (method.getName()) {
                case "makeSurface": return surface;
                // With no argument a is null and the size is 1000; with one, the argument is
                // returned.
                case "width": case "height": return a == null ? 1000 : a[0];
                case "getContext": return 0;
                default: return null;
            }
        }));
        m.shareStreamNowShowing(1, 0);
        // Width and height are sent with window and block both -1, before any window exists.
        m.shareStreamSetWindow((short) -1);
        m.shareStreamSetBlock((short) -1);
        m.shareStreamWidth((short) 128);
        m.shareStreamHeight((short) 64);
        // Window 1 (z 1, shared) covers the whole width, and window 2 (z 2, not shared) lies over
        // its right half.
        window(m, 1, 0, 1, true);
        window(m, 2, 64, 2, false);
        solid(m, 0, 0xff0000);
        solid(m, 1, 0x00ff00);
        m.shareStreamEOS();
        m.update();
        // Block 0 shows red on the left, but block 1 lies under the unshared window 2 and is
        // filled grey, not green.
        assertEquals(Arrays.asList("ffff0000 rectangle[0, 0, 64, 64]", "ff777777 rectangle[64, 0, 64, 64]"), fills);

        fills.clear();
        m.shareStreamSetWindow((short) 2);
        m.shareStreamSetBlock((short) -1);
        // Disposing window 2 and syncing redraws without update(), and the green block now shows.
        m.shareStreamDispose();
        m.shareStreamEOS();
        m.shareStreamSync();
        assertEquals(Arrays.asList("ffff0000 rectangle[0, 0, 64, 64]", "ff00ff00 rectangle[64, 0, 64, 64]"), fills);
    }

    @Test
    public void pollResultsDrawABarForAChoiceBeyondTheTenth() throws Exception {
        List<Integer> bars = new ArrayList<Integer>();
        PollCanvas canvas = (PollCanvas) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PollCanvas.class}, (p, method, a) -> {
            if (method.getName().equals("fillRectangle")) {
                bars.add((Integer) a[1]);
            }
            // Float methods return 0.01f and every other method null.
            return method.getReturnType() == float.class ? 0.01f : null;
        });
        List<String> choices = new ArrayList<String>();
        // Eleven choices, numbered 0 to 10, so "choice 10" is the eleventh.
        for (int i = 0; i < 11; i++) {
            choices.add("choice " + i);
        }
        PollDisplay display = PollDisplay.createPollDisplay(1, 1, "Which?", choices, canvas, new PollState());
        display.addResponse(new PollResponse(null, "u1", Collections.singletonMap("choice", "choice 10")));
        display.render(PollDisplay.State.RESPONSES);
        // Exactly one bar is drawn, for the eleventh choice, with 0x934d as its second argument.
        assertEquals(Arrays.asList(0x934d), bars);
    }
}
