/*
 * Plain mouse event with public mutable fields, read directly by RemoteControlMachine to decide
 * between press, click and move.
 */
package com.ixdero.nat.logic.share;

public class SimpleMouseEvent implements InputEvent {

    public boolean alt, ctrl, shift;
    public int buttons,  x,  y;
    public EventState eventState;

    @Override
    public String toString() {
        return new StringBuilder()
                .append("x: ").append(x).append(", y: ").append(y)
                .append(", buttons: ").append(buttons)
                .append(", state: ").append(eventState)
                .append((ctrl) ? " ctrl " : "")
                .append((alt) ? " alt " : "")
                .append((shift) ? " shift " : "").toString();
    }

    @Override
    public EventType eventType() {
        return EventType.MOUSE;
    }

    /**
     * Only Unchanged counts as a move, and RemoteControlMachine drops a move that is directly
     * followed by another move.
     */
    public boolean isMouseMoveEvent() {
        return (eventState == EventState.Unchanged);
    }

    public static enum EventState {

        Pressed, Released, Unchanged, None
    }
}
