/*
 * Plain key event with public mutable fields; RemoteControlMachine passes them straight to its
 * sink after eventType reports KEYBOARD.
 */
package com.ixdero.nat.logic.share;

public class SimpleKeyEvent implements InputEvent {

    public boolean alt,
            ctrl,
            pressed,
            shift;
    public int keyCode;

    @Override
    public String toString() {
        return "key: " + keyCode
                + ", pressed: " + pressed
                + ", ctrl: " + ctrl
                + ", alt: " + alt
                + ", shift: " + shift;
    }

    @Override
    public EventType eventType() {
        return EventType.KEYBOARD;
    }
}
