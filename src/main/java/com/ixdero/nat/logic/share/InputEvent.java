/*
 * Common type for queued input; eventType tells callers which class to cast to.
 */
package com.ixdero.nat.logic.share;

public interface InputEvent {

    public enum EventType {

        MOUSE, KEYBOARD
    }

    public EventType eventType();
}
