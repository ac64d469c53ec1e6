package com.ixdero.net.io.http;

/**
 * 
 * Listener for HTTP requests.
 *
 */
public interface HttpRequestListener {

	
}
