package com.ixdero.net.io.tls;

public interface TLSMachine {
	/**
	 * Result of one machine step; WantWrite means there is output in netOut waiting to be sent.
	 */
	public static enum Status{
		OK,
		WantWrite,
		WantRead,
		Closed
	};
	public static enum Method{
		DTLS,
		TLS
	}
	public static enum Mode{
		Client,
		Server
	}
	public Method method();
	/**
	 * @return the buffers used for I/O.
	 */
	public BufferGroup group();
	/**
	 * Make sure the next TLS message is sent if one is ready to send.
	 */
	public Status write() throws Exception;
	/**
	 * Reads the next TLS message if ready.
	 */
	public Status read() throws Exception;
	/**
	 * Performs the connect or accept handshake step.
	 *
	 */
	public Status connectOrAccept() throws Exception;
}
