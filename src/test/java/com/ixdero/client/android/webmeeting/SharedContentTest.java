/*
 * Drives the meeting's shared content through the stub server. Presenter messages in text form
 * switch the display and feed slides, whiteboard pointers and paths, app-share blocks and a
 * cursor, while slide images are uploaded separately by POST. Each test joins through shareView(),
 * which waits for the share view. Results are read from the ShareMachine behind the view, either
 * by sampling pixels of its surface's bitmap or by reading the description Robolectric records for
 * one paint. Touch tests build MotionEvents by hand and read back the translation and scale that
 * the view's draw applies.
 */
package com.ixdero.client.android.webmeeting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.ixdero.client.android.AppJobs;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.webmeeting.ui.AndroidShareView;
import com.ixdero.client.android.webmeeting.ui.AndroidSurface;
import com.ixdero.nat.gui.sharecanvas.ShareMachine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static com.ixdero.client.android.AppJobs.waitFor;
import static com.ixdero.client.android.webmeeting.MeetingSupport.join;
import static com.ixdero.client.android.webmeeting.MeetingSupport.loggedIn;
import static com.ixdero.client.android.webmeeting.MeetingSupport.present;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharedContentTest {
    /**
     * Fully opaque ARGB values, in the form Bitmap.getPixel returns.
     */
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, WHITE = 0xffffffff;
    /**
     * Prefixes of full message names. Each message line is a name followed by its fields in text
     * form.
     */
    private static final String SELECT = "com.ixdero.protocol.shared.Display$Select mode: ";
    private static final String SLIDE = "com.ixdero.protocol.client.SlideDisplayClient$";
    private static final String WB = "com.ixdero.protocol.shared.WhiteboardDisplay$";
    private static final String AS = "com.ixdero.protocol.shared.AppshareDisplay$";

    /**
     * Set by shareView, so the tap test can reach the action bar.
     */
    private WebMeetingActivity meeting;

    @Before
    public void start() throws Exception {
        AppJobs.standIns();
    }

    @After
    public void leave() {
        MeetingSupport.leave();
    }

    /**
     * Joins, waits for the login at localhost:443, and then waits for the share view to become the
     * frame's first child.
     */
    private AndroidShareView shareView() throws Exception {
        meeting = join();
        loggedIn(meeting.getIntent().getStringExtra("uid36"), "localhost:443");
        FrameLayout frame = (FrameLayout) meeting.findViewById(R.id.content_frame);
        waitFor(() -> frame.getChildAt(0) instanceof AndroidShareView);
        return (AndroidShareView) frame.getChildAt(0);
    }

    /**
     * update() returns the current surface, or null before anything is drawn. The bitmap comes
     * from the drawable that the surface's buffer() returns.
     */
    private static Bitmap buffer(ShareMachine m) {
        AndroidSurface s = (AndroidSurface) m.update();
        return s == null ? null : ((BitmapDrawable) s.buffer()).getBitmap();
    }

    /**
     * Returns 0 while there is no surface. Every color tested is opaque and so never 0, which lets
     * waitFor keep polling instead of throwing.
     */
    private static int pixel(ShareMachine m, int x, int y) {
        Bitmap b = buffer(m);
        return b == null ? 0 : b.getPixel(x, y);
    }

    /** What one full paint of the slide machine's surface puts on it, as Robolectric records it. */
    private static String painted(ShareMachine m) {
        // The recorded description is cleared first, so after update() it holds only that one
        // paint's operations.
        Bitmap b = buffer(m);
        shadowOf(b).setDescription("");
        m.update();
        return shadowOf(b).getDescription();
    }

    /**
     * Renders a w by h bitmap of one color and encodes it at quality 100 as PNG or JPEG.
     */
    private static byte[] image(int color, int w, int h, Bitmap.CompressFormat format) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, 100, out);
        return out.toByteArray();
    }

    /**
     * Quotes the bytes with each one written as a three-digit octal escape, so any byte value can
     * go into a message line. For example, 0xff becomes \377. The & 0xff keeps negative bytes in
     * 0..255.
     */
    private static String bytes(byte[] b) {
        StringBuilder text = new StringBuilder("\"");
        for (byte c : b) {
            text.append(String.format("\\%03o", c & 0xff));
        }
        return text.append('"').toString();
    }

    /**
     * Closing the DeflaterOutputStream finishes the zlib stream before its bytes are read out and
     * escaped.
     */
    private static String zlib(byte[] b) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
            z.write(b);
        }
        return bytes(out.toByteArray());
    }

    /**
     * POSTs a PNG under the given id and requires HTTP 200, so the slide is stored before any
     * message refers to it.
     */
    private static void slide(String id, int color, int w, int h) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost/presenter/slide?id=" + id).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(image(color, w, h, Bitmap.CompressFormat.PNG));
        assertEquals(200, c.getResponseCode());
    }

    /** The last translation and scale the share view's drawing applies to the content. */
    private static float[] transform(AndroidShareView view) {
        float[] t = new float[4];
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void translate(float dx, float dy) {
                t[0] = dx;
                t[1] = dy;
            }

            @Override
            public void scale(float sx, float sy) {
                t[2] = sx;
                t[3] = sy;
            }
        });
        return t;
    }

    private static void touch(AndroidShareView view, long time, int action, float... xy) {
        // xy holds one x, y pair per pointer, and the pointer ids run 0, 1, ... in that order.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Precisions are 1; down time, meta state, button state, device, edge flags, source and
        // flags are all 0. Any pointer index must already be shifted into action by the caller.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void selectSwitchesBetweenSharedContentVideoAndPolls() throws Exception {
        AndroidShareView view = shareView();
        FrameLayout frame = (FrameLayout) view.getParent();
        // Each mode puts a different first child in the frame: a VideoView for VIDEO, a ViewGroup
        // for POLLING, and the same share view again for SLIDES.
        present(SELECT + "VIDEO");
        waitFor(() -> frame.getChildAt(0) instanceof VideoView);
        present(SELECT + "POLLING");
        waitFor(() -> frame.getChildAt(0) instanceof ViewGroup);
        present(SELECT + "SLIDES");
        waitFor(() -> frame.getChildAt(0) == view);
    }

    @Test
    public void showSlideDownloadsAndFitsTheSlideAndPrefetchLoadsAhead() throws Exception {
        AndroidShareView view = shareView();
        ShareMachine m = (ShareMachine) view.listener();
        // Two 40 by 20 slides with a 2:1 ratio. s2 is only prefetched here.
        slide("s1", RED, 40, 20);
        slide("s2", BLUE, 40, 20);
        present(SLIDE + "PrefetchSlide slide_id: \"s2\"\n" + SLIDE + "ShowSlide slide_id: \"s1\"");
        // 39,19 is the slide's bottom-right pixel, so the surface holds the slide at its own size.
        waitFor(() -> pixel(m, 39, 19) == RED);
        // The view is drawn once before its content description and the buffer bounds are checked.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals("s1", view.getContentDescription());
        // The fit keeps the 2:1 ratio. The slide spans the full width, its height is width / 2,
        // and it is centred vertically. For an 800-high, 480-wide view that gives a height of 240
        // and a top of (800 - 240) / 2 = 280.
        int top = (view.getHeight() - view.getWidth() / 2) / 2;
        assertEquals(new Rect(0, top, view.getWidth(), top + view.getWidth() / 2), ((AndroidSurface) m.update()).buffer().getBounds());

        // s2 is uploaded again in green, yet showing it must give blue. So the copy fetched by the
        // prefetch is the one that gets shown.
        slide("s2", GREEN, 40, 20);
        present(SLIDE + "ShowSlide slide_id: \"s2\"");
        waitFor(() -> pixel(m, 39, 19) == BLUE);
    }

    @Test
    public void whiteboardPointersAndPathsDrawOverTheSlideUntilErasedOrCleared() throws Exception {
        ShareMachine m = (ShareMachine) shareView().listener();
        slide("wb", WHITE, 960, 720);
        // One batch shows the white slide, defines an 8 by 8 green pointer image, places pointer p
        // at 0,0, and draws a blue path from 100,100 to the right and then down.
        present(SLIDE + "ShowSlide slide_id: \"wb\"\n"
                + WB + "DefinePointerType type: \"arrow\" image: " + bytes(image(GREEN, 8, 8, Bitmap.CompressFormat.PNG)) + "\n"
                + WB + "AddOrUpdatePointer pointer: \"p\" type: \"arrow\" depth: 1 position { x: 0 y: 0 }\n"
                + WB + "StartPath path: \"l\" depth: 2 color: " + BLUE + " radius: 2 start { x: 100 y: 100 }\n"
                + WB + "AddToPath path: \"l\" position { x: 200 y: 100 }\n"
                + WB + "AddToPath path: \"l\" position { x: 200 y: 200 }");
        // This is the text Robolectric records for that path: a move to the start, then a line to
        // each added point.
        String path = "Path [Point(100.0,100.0,MOVE_TO), Point(200.0,100.0,LINE_TO), Point(200.0,200.0,LINE_TO)]";
        // 7,7 is the last pixel of the pointer placed at 0,0, so green there means the pointer is
        // drawn.
        waitFor(() -> pixel(m, 7, 7) == GREEN && painted(m).contains(path));
        present(WB + "ErasePath path: \"l\"");
        // ErasePath removes the path but leaves the pointer. Clear then removes the pointer, and
        // the white slide shows again at 7,7.
        waitFor(() -> !painted(m).contains("Path"));
        assertEquals(GREEN, pixel(m, 7, 7));
        present(WB + "Clear");
        waitFor(() -> pixel(m, 7, 7) == WHITE);
    }

    @Test
    public void appShareDrawsSolidPaletteDirectAndJpegBlocksAndTheCursor() throws Exception {
        ShareMachine m = (ShareMachine) shareView().listener();
        // Palette indices for a 64 by 64 block, alternating 0 and 1 along each row: even x uses
        // index 0 and odd x uses index 1.
        byte[] indices = new byte[64 * 64];
        for (int i = 1; i < indices.length; i += 2) {
            indices[i] = 1;
        }
        // Switches to app share with a 128 by 64 area and one shared window of that size. Block 1
        // is filled solid green, and block 0 gets a two-entry palette that the test expects to
        // draw index 0 red and index 1 blue.
        present(SELECT + "APPSHARE\n"
                + AS + "SetViewingArea bounds { width: 128 height: 64 }\n"
                + AS + "AddOrUpdateWindow window: 1 bounds { width: 128 height: 64 } z_order: 1 shared: true\n"
                + AS + "AddOrUpdateSolidBlock header { window: 1 block: 1 } color: " + GREEN + "\n"
                + AS + "AddOrUpdatePaletteBlock header { window: 1 block: 0 } mask: 16777215 palette_size: 2 palette_body: "
                + bytes(new byte[] {(byte) 0xff, 0, 0, 0, 0, (byte) 0xff}) + " pixels: " + zlib(indices) + "\n"
                + AS + "Flush\n" + AS + "Sync");
        // Block 1 is the right half, so 64,30 is green. Block 0 is the left half, where 0,0 uses
        // index 0 and 1,0 uses index 1.
        waitFor(() -> pixel(m, 64, 30) == GREEN && pixel(m, 0, 0) == RED && pixel(m, 1, 0) == BLUE);

        // Three bytes per pixel. i % 3 gives 0x12, 0x12 + 0x22 = 0x34 and 0x12 + 0x44 = 0x56, so
        // every pixel reads back as 0xff123456.
        byte[] direct = new byte[64 * 64 * 3];
        for (int i = 0; i < direct.length; i++) {
            direct[i] = (byte) (0x12 + i % 3 * 0x22);
        }
        present(AS + "AddOrUpdateDirectBlock header { window: 1 block: 0 } mask: 16777215 pixels: " + zlib(direct) + "\n" + AS + "Sync");
        waitFor(() -> pixel(m, 1, 0) == 0xff123456);

        byte[] jpeg = image(0xff808080, 64, 64, Bitmap.CompressFormat.JPEG);
        // JPEG is lossy, so the expected value is whatever decoding these same bytes gives, not
        // the gray that was encoded.
        int decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(1, 0);
        present(AS + "AddOrUpdateJpegBlock header { window: 1 block: 0 } image: " + bytes(jpeg) + "\n" + AS + "Sync");
        waitFor(() -> pixel(m, 1, 0) == decoded);

        // An 8 by 8 white cursor with hot spot 2,2 is placed at 2,2, so it covers 0..7 on each
        // axis and includes 1,0. Pixel 9,0 lies outside it and keeps the JPEG color.
        present(AS + "DefineCursor cursor: \"c\" image: " + bytes(image(WHITE, 8, 8, Bitmap.CompressFormat.PNG))
                + " hot_spot { x: 2 y: 2 }\n" + AS + "SetCursor cursor: \"c\"\n"
                + AS + "SetMousePosition position { x: 2 y: 2 }\n" + AS + "Sync");
        waitFor(() -> pixel(m, 1, 0) == WHITE);
        assertEquals(decoded, pixel(m, 9, 0));
    }

    @Test
    public void pinchAndDoubleTapZoomDragPansAndATapTogglesFullScreen() throws Exception {
        AndroidShareView view = shareView();
        ShareMachine m = (ShareMachine) view.listener();
        slide("z", WHITE, 960, 720);
        present(SLIDE + "ShowSlide slide_id: \"z\"");
        waitFor(() -> pixel(m, 0, 0) == WHITE);
        // Before any gesture the view translates by 0,0 and scales by 1.
        assertArrayEquals(new float[] {0, 0, 1, 1}, transform(view), 0);

        // Event times must rise. t moves a full second on between gestures so that no gesture runs
        // into the one before.
        long t = SystemClock.uptimeMillis();
        // Two double taps at 100,100. The first zooms to 3x about that point, translating by 100 -
        // 3 * 100 = -200 on each axis, and the second returns to 1x.
        for (float[] zoomed : new float[][] {{-200, -200, 3, 3}, {0, 0, 1, 1}}) {
            touch(view, t, MotionEvent.ACTION_DOWN, 100, 100);
            touch(view, t + 50, MotionEvent.ACTION_UP, 100, 100);
            touch(view, t + 150, MotionEvent.ACTION_DOWN, 100, 100);
            // The two taps start 150 ms apart. The t += 200 leaves t at the second tap's release.
            touch(view, t += 200, MotionEvent.ACTION_UP, 100, 100);
            assertArrayEquals(zoomed, transform(view), 0);
            t += 1000;
        }

        // The pinch starts with fingers at x 60 and 260 and ends at -80 and 400, so the centre
        // stays at 160,200. The expected scale is 2 about that centre: 160 - 2 * 160 = -160 and
        // 200 - 2 * 200 = -200.
        touch(view, t, MotionEvent.ACTION_DOWN, 60, 200);
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the action adds the second finger.
        touch(view, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 200, 260, 200);
        touch(view, t + 20, MotionEvent.ACTION_MOVE, 40, 200, 280, 200);
        touch(view, t + 30, MotionEvent.ACTION_MOVE, -80, 200, 400, 200);
        touch(view, t + 40, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, -80, 200, 400, 200);
        touch(view, t + 50, MotionEvent.ACTION_UP, -80, 200);
        assertArrayEquals(new float[] {-160, -200, 2, 2}, transform(view), 0);

        // A one-finger drag of 50,30 pans by exactly that amount at scale 2: -160 + 50 = -110 and
        // -200 + 30 = -170.
        touch(view, t += 1000, MotionEvent.ACTION_DOWN, 150, 150);
        touch(view, t + 50, MotionEvent.ACTION_MOVE, 200, 180);
        touch(view, t + 100, MotionEvent.ACTION_UP, 200, 180);
        assertArrayEquals(new float[] {-110, -170, 2, 2}, transform(view), 0);

        assertTrue(meeting.getActionBar().isShowing());
        // A single tap. The looper is advanced 400 ms, past the platform's usual double-tap wait,
        // so the tap counts as single before the action bar is checked as hidden.
        touch(view, t += 1000, MotionEvent.ACTION_DOWN, 160, 200);
        touch(view, t + 50, MotionEvent.ACTION_UP, 160, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(meeting.getActionBar().isShowing());
    }
}
