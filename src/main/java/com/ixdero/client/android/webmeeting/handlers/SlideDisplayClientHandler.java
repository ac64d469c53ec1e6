/*
 * Forwards the server's slide messages to the share listener. ShowSlide pushes the slide as a
 * Resource, and PrefetchSlide hands the same kind of Resource to shareStreamPrefetch. Both build
 * the Resource from the "store" tag, the slide id, 0L and null.
 */
package com.ixdero.client.android.webmeeting.handlers;

import com.ixdero.messaging.MessageHandler;
import com.ixdero.messaging.MessageReceiver;
import com.ixdero.messaging.MessageSender;
import com.ixdero.nat.logic.share.ShareListener;
import com.ixdero.protocol.client.SlideDisplayClient;
import com.ixdero.shared.xmlrpc.Resource;

import java.util.logging.Logger;

public class SlideDisplayClientHandler {
	private static final Logger log = Logger.getLogger("SlideDisplayClientHandler");

	public static void register(final ShareListener listener, MessageHandler handler,
			MessageSender sender) {
		handler.register(new MessageReceiver<SlideDisplayClient.ShowSlide>() {
			public void receiveMessage(SlideDisplayClient.ShowSlide message) throws Exception {
				log.info("got push " + message.getSlideId());
				// Only the slide id varies between resources.
				listener.shareStreamPushResource(new Resource("store",
						message.getSlideId(), 0L, null));
			}
		}, SlideDisplayClient.ShowSlide.class);

		handler.register(new MessageReceiver<SlideDisplayClient.PrefetchSlide>() {
			public void receiveMessage(SlideDisplayClient.PrefetchSlide message) throws Exception {
				log.info("got prefetch " + message.getSlideId());
				listener.shareStreamPrefetch(new Resource("store",
						message.getSlideId(), 0L, null));
			}
		}, SlideDisplayClient.PrefetchSlide.class);
	}
}
