package com.ixdero.nat.logic.share;

import com.ixdero.nat.logic.share.InputEvent.EventType;
import com.ixdero.nat.logic.share.SimpleMouseEvent.EventState;

import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * Buffers remote input and replays it to the sink once per tick, but only while control is active.
 */
public class RemoteControlMachine {

    private static final Logger log = Logger.getLogger(RemoteControlMachine.class.getName());
    private LinkedList<InputEvent> eventQueue = new LinkedList<InputEvent>();
    private final Sink sink;
    private boolean controlling = false;
    private int lastClickCount;
    private EventState lastMouseState,  currentMouseState = EventState.None;
    private SimpleMouseEvent lastMouseDown;

    public RemoteControlMachine(Sink sink) {
        this.sink = sink;
    }

    /**
     * While control is off, events stay queued and are not cleared.
     */
    public void tick() {
        if (controlling) {

            currentMouseState = EventState.None;
            // Collapses runs of mouse moves before replay, so only the last move of each run
            // reaches the sink.
            eventQueue = consolidateMouseMoves(eventQueue);

            for (int i = 0; i < eventQueue.size(); i++) {

                InputEvent ie = eventQueue.get(i);

                if (ie.eventType() == EventType.KEYBOARD) {
                    processKeyEvent((SimpleKeyEvent) ie);
                } else if (ie.eventType() == EventType.MOUSE) {
                    processMouseEvent((SimpleMouseEvent) ie);
                }
            }

            // A press ticked alone, followed by a tick with no mouse event, is sent now.
            if (lastMouseState == EventState.Pressed && currentMouseState == EventState.None) {
                sendHeldPress();
            }

            eventQueue.clear();
        }
    }

    /**
     * An event is dropped only when it and the next one are both moves. The last event is always
     * kept, so moves A, B, C followed by a key event become C and the key event.
     */
    private LinkedList<InputEvent> consolidateMouseMoves(LinkedList<InputEvent> events) {
        LinkedList<InputEvent> newList = new LinkedList<InputEvent>();

        if (events.size() == 0) {
            return newList;
        }

        for (int i = 0; i < events.size() - 1; i++) {

            InputEvent ie = events.get(i);

            boolean currentIsMouseMove;
            if (ie.eventType() == EventType.MOUSE && ((SimpleMouseEvent) ie).isMouseMoveEvent()) {
                currentIsMouseMove = true;
            } else {
                currentIsMouseMove = false;
            }

            InputEvent next = events.get(i + 1);
            boolean nextIsMouseMove;
            if (next.eventType() == EventType.MOUSE && ((SimpleMouseEvent) next).isMouseMoveEvent()) {
                nextIsMouseMove = true;
            } else {
                nextIsMouseMove = false;
            }

            if (!(nextIsMouseMove && currentIsMouseMove)) {
                newList.add(ie);
            }
        }

        newList.add(events.get(events.size() - 1));
        return newList;
    }

    private void processKeyEvent(SimpleKeyEvent event) {
        sink.handleKeyEvent(event.keyCode, event.pressed, event.ctrl, event.alt, event.shift);
    }

    /**
     * Turns the queued mouse events of one tick into sink calls,
     * counting a release after a press as a click.
     **/
    private void processMouseEvent(SimpleMouseEvent sme) {
        /**
         *  This is a small hack.
         *  Say we detect a mouse press event, and the next mouse event, in this tick or a later
         *  one, is not its release. The press is sent before that event, so a drag starts where
         *  the press was; a later tick with no mouse event sends it in tick().
         **/
        if (lastMouseState == EventState.Pressed && sme.eventState != EventState.Released) {
            sendHeldPress();
        }

        // Pressed only records the event. The press itself reaches the sink later, through a
        // release or the delayed send above.
        switch (sme.eventState) {
            case Pressed:
                currentMouseState = EventState.Pressed;
                lastMouseDown = sme;
                break;
            case Released:
                // mouse up counts as a click only if the mouse was pressed before the release
                //   and also check if the mouse press happened on the previous tick
                if (currentMouseState == EventState.Pressed || lastMouseState == EventState.Pressed) {
                    //  increment the click count
                    lastClickCount++;
                    sink.handleMouseEvent(sme.x, sme.y, sme.buttons, lastClickCount, sme.ctrl, sme.alt, sme.shift);
                } else {
                    // reset the click count
                    lastClickCount = 0;
                    // A release with no matching press is sent with buttons set to 0.
                    sink.handleMouseEvent(sme.x, sme.y, 0, lastClickCount, sme.ctrl, sme.alt, sme.shift);
                }
                currentMouseState = EventState.Released;
                break;
            case Unchanged:
                sink.handleMouseEvent(sme.x, sme.y, sme.buttons, lastClickCount, sme.ctrl, sme.alt, sme.shift);
                break;
        }

        // The click count is reset after every mouse event, so the count sent is at most 1.
        lastMouseState = currentMouseState;
        lastClickCount = 0;

    }

    /** Sends the press held back since it was ticked, and clears it. */
    private void sendHeldPress() {
        sink.handleMouseEvent(lastMouseDown.x, lastMouseDown.y, lastMouseDown.buttons, lastClickCount, lastMouseDown.ctrl, lastMouseDown.alt, lastMouseDown.shift);
        lastMouseState = currentMouseState = EventState.None;
    }

    /**
     * State is reset only when control switches on, so stale press data from an earlier session
     * cannot produce a click.
     */
    public void setControlling(boolean v) {
        if (controlling != v) {
            controlling = v;
            if (controlling) {
                lastMouseState = EventState.None;
                lastClickCount = 0;
                lastMouseDown = null;
            }
        }

    }

    /**
     * Receives the replayed input events. Modifier flags are passed through as they were.
     */
    public static interface Sink {

        void handleMouseEvent(int x, int y, int buttons, int clickCount, boolean ctrl, boolean alt, boolean shift);

        void handleKeyEvent(int keyCode, boolean pressed, boolean ctrl, boolean alt, boolean shift);
    }
}
