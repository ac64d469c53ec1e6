/*
 * Holds a TLS machine's four buffers, network and application in each direction, and lets a caller
 * snapshot their positions. Calls must pair strictly: push, then any number of diff calls, then
 * pop; any other order throws IllegalStateException.
 */
package com.ixdero.net.io.tls;

import java.nio.ByteBuffer;

public class BufferGroup {
	/**
	 * Records the current buffer positions so that diff can detect progress.
	 */
	public void push(){
		if(pushCount!=0) throw new IllegalStateException();
		pushCount++;
		context.netIn = netIn.position();
		context.netOut = netOut.position();
		context.appIn = appIn.position();
		context.appOut = appOut.position();
	}
	public void pop(){
		if(pushCount!=1) throw new IllegalStateException();
		pushCount--;
	}
	public boolean diff(){
		if(pushCount!=1) throw new IllegalStateException();
		return context.appIn != appIn.position()||
		context.appOut != appOut.position()||
		context.netIn != netIn.position()||
		context.netOut != netOut.position();
	}
	private int pushCount;
	private static class Context{
		public int netIn;
		public int netOut;
		public int appIn;
		public int appOut;
	}
	private Context context = new Context();
	
	public ByteBuffer netIn, netOut, appIn, appOut;
}
