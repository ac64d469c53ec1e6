package com.ixdero.net.io.tls;

import java.nio.ByteBuffer;

/**
 * 
 * Constructs the TLS implementation
 *
 */
public interface TLSContext {

	/**
	 * Construct a new machine instance
	 */
	public TLSMachine makeMachine(TLSMachine.Method m,TLSMachine.Mode subMode,int bufferSize,ByteBuffer netBuffer,ByteBuffer ioBuffer);
}
