/*
 * Implements every ShareListener callback by forwarding it to one of seven optional listeners,
 * each serving one group: app sharing, slides, whiteboard, meta, polls, remote control and video.
 * A null listener makes its group's calls silent no-ops, so a caller can supply only the groups it
 * handles, or subclass and override single methods. Exceptions thrown by a listener pass unchanged
 * to whoever called the adapter.
 */
package com.ixdero.nat.logic.share;

import com.ixdero.shared.xmlrpc.Resource;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class ShareAdapter implements ShareListener {

    /**
     * Protected so subclasses can read or swap a listener after construction; the null checks run
     * on every call, so a swap takes effect on the next one.
     */
    protected MetaListener m;
    protected WhiteboardListener wb;
    protected AppShareListener as;
    protected SlideListener s;
    protected RemoteControlListener rc;
    protected PollListener p;
    protected VideoListener v;

    /**
     * Any argument may be null; nothing is checked here, and each forwarding method tests its own
     * field at call time.
     */
    public ShareAdapter(MetaListener m, WhiteboardListener wb, AppShareListener as, SlideListener s, RemoteControlListener rc, PollListener p, VideoListener v) {
        this.m = m;
        this.wb = wb;
        this.as = as;
        this.s = s;
        this.rc = rc;
        this.p = p;
        this.v = v;
    }

    public ShareAdapter() {
        // With every listener null, each callback returns without doing anything until a subclass
        // overrides it or sets a field.
        this(null, null, null, null, null, null, null);
    }

    @Override
    public void shareStreamSetWindow(short window) throws Exception {
        // App-share calls from here through shareStreamEOS all go to as, with their arguments
        // unchanged.
        if (as != null) {
            as.shareStreamSetWindow(window);
        }
    }

    @Override
    public void shareStreamSetBlock(short block) throws Exception {
        if (as != null) {
            as.shareStreamSetBlock(block);
        }
    }

    @Override
    public void shareStreamDispose() throws Exception {
        if (as != null) {
            as.shareStreamDispose();
        }
    }

    @Override
    public void shareStreamShared(boolean v) throws Exception {
        if (as != null) {
            as.shareStreamShared(v);
        }
    }

    @Override
    public void shareStreamController(int id) throws Exception {
        if (as != null) {
            as.shareStreamController(id);
        }
    }

    @Override
    public void shareStreamX(short v) throws Exception {
        if (as != null) {
            as.shareStreamX(v);
        }
    }

    @Override
    public void shareStreamY(short v) throws Exception {
        if (as != null) {
            as.shareStreamY(v);
        }
    }

    @Override
    public void shareStreamZ(short v) throws Exception {
        if (as != null) {
            as.shareStreamZ(v);
        }
    }

    @Override
    public void shareStreamWidth(short v) throws Exception {
        if (as != null) {
            as.shareStreamWidth(v);
        }
    }

    @Override
    public void shareStreamHeight(short v) throws Exception {
        if (as != null) {
            as.shareStreamHeight(v);
        }
    }

    @Override
    public void shareStreamData(byte encoding, ByteBuffer buffer) throws Exception {
        if (as != null) {
            // The buffer is handed over as is, so the listener sees its current position and
            // limit, and any relative reads it makes move them for the caller too.
            as.shareStreamData(encoding, buffer);
        }
    }

    @Override
    public void shareStreamSync() throws Exception {
        if (as != null) {
            as.shareStreamSync();
        }
    }

    @Override
    public void shareStreamMousePosition(short x, short y) throws Exception {
        if (as != null) {
            as.shareStreamMousePosition(x, y);
        }
    }

    @Override
    public void shareStreamCursor(int id) throws Exception {
        if (as != null) {
            as.shareStreamCursor(id);
        }
    }

    @Override
    public void shareStreamDefineCursor(int id, byte width, byte height, byte xHotspot, byte yHotspot, ByteBuffer buffer) throws Exception {
        if (as != null) {
            // The signed byte dimensions and hotspot are forwarded without conversion.
            as.shareStreamDefineCursor(id, width, height, xHotspot, yHotspot, buffer);
        }
    }

    @Override
    public void shareStreamEOS() throws Exception {
        if (as != null) {
            as.shareStreamEOS();
        }
    }

    @Override
    public void shareStreamPushResource(Resource slide) throws Exception {
        // Both slide calls go to s and pass the Resource reference unchanged.
        if (s != null) {
            s.shareStreamPushResource(slide);
        }
    }

    @Override
    public void shareStreamPrefetch(Resource slide) throws Exception {
        if (s != null) {
            s.shareStreamPrefetch(slide);
        }
    }

    @Override
    public void shareStreamLine(int context, byte type, int color, byte width, int x1, int y1, int x2, int y2) throws Exception {
        // Whiteboard calls through shareStreamMoveGlyph go to wb; the context and id values are
        // forwarded without being checked.
        if (wb != null) {
            wb.shareStreamLine(context, type, color, width, x1, y1, x2, y2);
        }
    }

    @Override
    public void shareStreamGlyph(int context, int id, byte type, int x, int y) throws Exception {
        if (wb != null) {
            wb.shareStreamGlyph(context, id, type, x, y);
        }
    }

    @Override
    public void shareStreamName(int context, int id) throws Exception {
        if (wb != null) {
            wb.shareStreamName(context, id);
        }
    }

    @Override
    public void shareStreamErase(int context, int id) throws Exception {
        if (wb != null) {
            wb.shareStreamErase(context, id);
        }
    }

    @Override
    public void shareStreamClear() throws Exception {
        if (wb != null) {
            wb.shareStreamClear();
        }
    }

    @Override
    public void shareStreamMoveGlyph(int context, int id, int x, int y) throws Exception {
        if (wb != null) {
            wb.shareStreamMoveGlyph(context, id, x, y);
        }
    }

    @Override
    public void shareStreamNowShowing(int type, int presenter) throws Exception {
        // The only meta callback; with m null the notice is dropped.
        if (m != null) {
            m.shareStreamNowShowing(type, presenter);
        }
    }

    @Override
    public void shareStreamPushClosedPoll(int id, int type, String name, List<String> choices, Map<Integer, Map<String, String>> responses, String slideID) throws Exception {
        if (p != null) {
            // The choices list and response maps are passed by reference, so the listener sees
            // later changes the caller makes to them.
            p.shareStreamPushClosedPoll(id, type, name, choices, responses, slideID);
        }
    }

    @Override
    public void shareStreamShowResponses(int id, boolean show) throws Exception {
        if (p != null) {
            p.shareStreamShowResponses(id, show);
        }
    }

    @Override
    public void shareStreamAggregatePollResponse(int id, AggregatePollResponse response) throws Exception {
        if (p != null) {
            // The aggregate arrives already tallied; forwarding does not copy it, so the listener
            // and the caller share one AggregatePollResponse.
            p.shareStreamAggregatePollResponse(id, response);
        }
    }
}
