package com.ixdero.messaging;

import com.google.protobuf.GeneratedMessage;

/** 
 * Registers message receivers by message type.
 */
public interface MessageHandler {

	<T extends GeneratedMessage> void register(MessageReceiver<T> receiver, Class<T> type);
	/** Unregisters all registered receivers */
	void unregisterAll();

}
