/*
 * Callback that accepts one protobuf message of type T and may throw.
 */
package com.ixdero.messaging;

import com.google.protobuf.GeneratedMessage;

public interface MessageReceiver<T extends GeneratedMessage> {
	void receiveMessage(T message) throws Exception;
	
}
