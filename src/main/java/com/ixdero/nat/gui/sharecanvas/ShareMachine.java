/*
 * Routes shared-canvas rendering to one of three machines: app sharing, slides and polls.
 * shareStreamNowShowing switches the active machine when the showing type changes. The canvas
 * calls width, height and update, and these are forwarded to whichever machine is current; update
 * falls back to the slide machine if the poll machine throws. Machines report changes through
 * repaint, which passes the surface to every registered Listener. They size themselves through
 * scale, which starts from the size the Client reports.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.nat.logic.share.RemoteControlMachine;
import com.ixdero.nat.logic.share.ShareAdapter;
import com.ixdero.nat.util.Callback;
import com.ixdero.nat.util.TaskScheduler;
import com.ixdero.shared.xmlrpc.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages current state of multimedia shared with sharedCanvas
 */
public class ShareMachine extends ShareAdapter implements Machine {

    private static final Logger log = Logger.getLogger(ShareMachine.class.getName());
    /**
     * Machine that width, height, update and dispose forward to; it starts as the slide machine
     * and changes only in shareStreamNowShowing or in the poll fallback inside update.
     */
    private Machine current;
    private final List<Listener> listeners = new ArrayList<Listener>();
    /**
     * Last type passed to shareStreamNowShowing, stored before the type is mapped to a machine.
     */
    private int currShowingMode = 0;
    private final Client client;

    public ShareMachine(Client client) {
        this.client = client;
        setMachines(new AppShareMachine(this), new SlideMachine(this), new PollMachine(this));
    }

    // the slide machine also serves as the whiteboard; no video machine is available
    private void setMachines(AppShareMachine appMachine,
            SlideMachine slideMachine,
            PollMachine pollMachine) {
        this.as = appMachine;
        this.s = slideMachine;
        wb = slideMachine;
        this.p = pollMachine;
        v = null;
        this.current = slideMachine;
    }

    public SlideMachine slideMachine() {
        return (SlideMachine) s;
    }

    public Client client() {
        return client;
    }

    public void init() {
    }

    public void reset() {
    }

    public int width() {
        return current.width();
    }

    public int height() {
        return current.height();
    }

    public Surface update() {
        Surface surface;
        try {
            surface = current.update();
        } catch (RuntimeException e) {
            // A RuntimeException from the poll machine moves rendering to the slide machine for
            // good: p is cleared, so a later type 3 also picks the slide machine. Exceptions from
            // any other machine are rethrown unchanged.
            if (current == p) {
                log.log(Level.WARNING, "unable to render poll -- falling back to slide machine", e);
                current = (Machine) s;
                p = null;
                surface = current.update();
            } else {
                throw e;
            }
        }
        return surface;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void repaint(Surface surface) {
        for (Listener l : listeners) {
            l.repaint(surface);
        }
    }

    /**
     * Only the current machine is reset; the others keep whatever state they hold.
     */
    public void dispose() {
        current.reset();
    }

    public Rectangle scale(int w, int h, boolean preserveAspect, boolean scaleUp) {
        return scale(w, h, preserveAspect, scaleUp, 0);
    }

    /**
     * w2 and h2 start from the client's size for w x h; without scaleUp they are capped at w x h,
     * and with preserveAspect one side is cut with integer division to match w:h. Example: w=960,
     * h=720 and a client size of 1000x1000 gives h2 = 1000*720/960 = 750, so the result is
     * 1000x750. A positive maxScaleFactor caps both sides at that multiple of w and h, and it is
     * only checked when preserveAspect is set.
     */
    public Rectangle scale(int w, int h, boolean preserveAspect, boolean scaleUp, int maxScaleFactor) {
        int w1 = w;
        int h1 = h;
        int w2 = client.width(w);
        int h2 = client.height(h);
        if (!scaleUp) {
            if (w2 > w1) {
                w2 = w1;
            }
            if (h2 > h1) {
                h2 = h1;
            }
        }
        if (preserveAspect) {
            if (h2 > w2 * h1 / w1) {
                h2 = w2 * h1 / w1;
            } else if (w2 > h2 * w1 / h1) {
                w2 = h2 * w1 / h1;
            }
            if (maxScaleFactor > 0) {
                if (w2 > maxScaleFactor * w
                        || h2 > maxScaleFactor * h) {
                    w2 = maxScaleFactor * w;
                    h2 = maxScaleFactor * h;
                }
            }
        }
        return new Rectangle(0, 0, w2, h2);
    }

    @Override
    public void shareStreamNowShowing(int type, int presenter) {
        currShowingMode = type;
        Machine next = null;
        // Types 0 and 2 map to the slide machine and 1 to app sharing. Type 3 maps to polls and 4
        // to video, and both fall back to the slide machine when that machine is null.
        switch (type) {
            case 0:
            case 2:
                next = (Machine) s;
                break;
            case 1:
                next = (Machine) as;
                break;
            case 3:
                if (p == null) {
                    next = (Machine) s;
                } else {
                    next = (Machine) p;
                }
                break;
            case 4:
                if (v == null) {
                    next = (Machine) s;
                } else {
                    next = (Machine) v;
                }
                break;
        }
        // The outgoing machine is reset before the new one is initialised; when the type maps to
        // the machine already showing, nothing happens.
        if (next != current) {
            current.reset();
            current = next;
            current.init();
        }
    }

    /**
     * Supplies surfaces, slide and image loading, a scheduler and sizes to the machines.
     * width(int) and height(int) give the size that scale starts from, and getContext names the
     * local whiteboard context whose events SlideMachine skips.
     */
    public static interface Client extends RemoteControlMachine.Sink {

        Surface makeSurface(int logicalWidth, int logicalHeight, int scaledWidth, int scaledHeight);

        void cacheSlide(Resource res);

        void loadSlide(Resource res, Callback<Surface.Image> callback);

        Surface.Image loadImage(String file);

        TaskScheduler scheduler();

        int width();

        int height();

        int width(int width);

        int height(int height);

        int getContext();
    }

    /**
     * Receives what repaint passes: SlideMachine sends null after a slide change and its own
     * surface after whiteboard edits.
     */
    public static interface Listener {
        void repaint(Surface surface);
    }
}
