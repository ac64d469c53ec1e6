/*
 * Wraps a ConnectionHandler in TLS or DTLS: the connection's network buffers belong to the TLS
 * machine, and the wrapped handler works on the machine's application buffers. Each process call
 * loops, reading records, then running the handshake or the wrapped handler, then writing records,
 * until a whole pass leaves every buffer position unchanged. During the handshake an optional
 * timer records when output was first written; once that is older than timeout, the record is
 * reset and timeout doubles. wantWrite reports pending output from either layer.
 */
package com.ixdero.net.io.tls;

import com.ixdero.nat.io.NIOUtil;
import com.ixdero.nat.util.Util;
import com.ixdero.net.io.Connection;
import com.ixdero.net.io.ConnectionHandler;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class TLSHandler implements ConnectionHandler {
	private final ConnectionHandler handler;
	private final TLSMachine machine;
	private final Timer timer;
	private Connection connection;
	private enum State{
		ConnectOrAccept,
		Connected,
		Closed
	}
	private State state = State.ConnectOrAccept;
	private boolean tlsWantWrite;
	private final String name;
	private static final Logger log = Logger
			.getLogger("TLSHandler");
	public TLSHandler(ConnectionHandler handler,TLSMachine machine,Timer timer,String name){

		this.handler = handler;
		this.machine = machine;
		this.timer = timer;
		this.name = name;
	}
	public TLSHandler(ConnectionHandler handler,TLSMachine machine,Timer timer){
		this(handler,machine,timer,"<unnamed>");
	}
	
	/**
	 * The network buffers must be those of the machine; the wrapped handler
	 * is given the application buffers.
	 */
	@Override
	public void init(Connection c,ByteBuffer in,ByteBuffer out) {
		
		if(in!=machine.group().netIn||out!=machine.group().netOut)throw new IllegalArgumentException();
		this.connection = c;
		
		handler.init(c, machine.group().appIn, machine.group().appOut);
	}

	private long firstWriteTime = -1;
	private long timeout = 1000;
	/**
	 * Runs the TLS machine and the wrapped handler on the shared buffers
	 * until no buffer position changes any more.
	 */
	@Override
	public void process() throws Exception {
		// Taken before any step, so the end of process can tell whether new network output was
		// produced.
		final int netOutPosition = machine.group().netOut.position();
		tlsWantWrite = false;
		
		final BufferGroup group = machine.group();
		
		NIOUtil.compact(group.netIn);
		
		
		if(machine.method()== TLSMachine.Method.DTLS&&state!= State.ConnectOrAccept){
			//a handshake record arrived on an established connection
			if(group.netIn.position()>0&&
					group.netIn.get(0)==0x16){
				
				//go back to handshake state and reply with what we need to do in response
				state = State.ConnectOrAccept;
			}
		}
		
		// Each step's diff is ORed in, so one step that moves a position is enough for another
		// pass.
		boolean progress = true;
		while(progress){
			progress = false;
			
			if(state!= State.ConnectOrAccept){
			//always read to drain any buffered data OR as needed
				group.push();
				TLSMachine.Status status;
				try{
					status = machine.read();
					progress|=group.diff();
				}finally{
					group.pop();
				}
				switch(status){
					case OK:
					case WantRead:
						break;
					case WantWrite:
						tlsWantWrite = true;
						break;
					case Closed:
						connection.close();
					break;
					default:Util.unexpected(status);
				}
			}
			switch(state){
				case ConnectOrAccept:
				{

					// Example: timeout 1000, first write at 0 and now 1500: the record resets and
					// timeout becomes 2000; a finished handshake sets it back to 1000.
					if(timer!=null&&firstWriteTime>=0&&(timer.now()-firstWriteTime)>timeout){

						firstWriteTime = -1;
						timeout*=2;

					}
					group.push();
					TLSMachine.Status status;
					try{
						status = machine.connectOrAccept();
						progress|=group.diff();
					}finally{
						group.pop();
					}
						
				
					switch(status){
						// After OK, the write step below runs in this same pass, because state is
						// checked again after the switch.
						case OK:
							timeout = 1000;
							state = State.Connected;
						break;
						case WantWrite:tlsWantWrite = true;break;
						case WantRead:break;
						// The connection is closed, but the loop still ends only when a pass makes
						// no progress.
						case Closed:
							connection.close();
						break;
						default:Util.unexpected(status);
					}
				}
				break;
				case Connected:
				{
					group.push();
					try{
						handler.process();
						progress|=group.diff();
					}finally{
						group.pop();
					}
				}
				break;
			}

			if(state== State.Connected){
				group.push();
				TLSMachine.Status status;
				try{

					status = machine.write();
					progress|=group.diff();

				}finally{
					group.pop();
				}
				switch(status){
				case OK:
					
					break;
				case WantWrite:
					tlsWantWrite = true;
					break;
				case Closed:
					connection.close();
					break;
					default:Util.unexpected(status);
				}
				
			}
		}

		
		((Buffer) group.netIn).flip();
		
		// Only the first growth of netOut is recorded until the timeout check resets it.
		if(timer!=null&&firstWriteTime<0&&machine.group().netOut.position()>netOutPosition){
			firstWriteTime=timer.now();
		}
	}

	@Override
	public boolean wantWrite() {

		// Parsed as (Connected and handler wants to write) or TLS wants to write, so TLS output
		// counts in any state.
		return state== State.Connected&&handler.wantWrite()||tlsWantWrite;
	}

	@Override
	public void dispose() {

		
		handler.dispose();
	}


	/**
	 * The callback time implementation interface
	 *
	 */
	public static interface Timer{
		/**
		 * 
		 * @return the current time
		 */
		public long now();
	}

	@Override
	public void handleException(Exception e) {
		handler.handleException(e);
		
	}
}
