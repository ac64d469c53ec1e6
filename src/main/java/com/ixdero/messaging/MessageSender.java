/*
 * Sends one protobuf message and returns a MessageSendFuture for that send.
 */
package com.ixdero.messaging;

import com.google.protobuf.GeneratedMessage;

public interface MessageSender {

	MessageSendFuture sendMessage(GeneratedMessage message);
	
}
