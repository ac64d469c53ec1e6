package com.ixdero.net.io.http;

/**
 * 
 * Empty implementation.
 * 
 * @see HttpRequestListener
 *
 */
public class HttpRequestAdapter implements HttpRequestListener{

}
