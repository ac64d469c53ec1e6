/*
 * Joins all seven listener interfaces into the single type ShareAdapter implements.
 */
package com.ixdero.nat.logic.share;

public interface ShareListener extends AppShareListener, MetaListener, PollListener, RemoteControlListener, SlideListener, VideoListener, WhiteboardListener {
}
