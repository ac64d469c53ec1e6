/*
 * Result of a message send; it declares no methods of its own.
 */
package com.ixdero.messaging;

public interface MessageSendFuture {

}
