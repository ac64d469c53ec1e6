/*
 * Sends an HTTP request carrying a byte range and returns the response stream.
 */
package com.ixdero.net.io.http;

import java.io.InputStream;

public interface HttpClient {

	public InputStream sendRequest(String url,final byte[] out,int offset,int length);
}
