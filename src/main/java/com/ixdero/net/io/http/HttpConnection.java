/*
 * Carries a ConnectionHandler's byte streams over repeated HTTP requests, using two background
 * tasks on pooled daemon threads. The Consumer posts the bytes the handler wrote to out and reads
 * a session number from each reply. Once that number is known, the Producer opens empty requests
 * and streams their response bodies into in. Both tasks share the buffer offsets, session and
 * alive flag under this object's monitor and wake each other with wait and notifyAll, while
 * handleSelection reclaims buffer space and runs handler.process. Dispose closes pending
 * responses, clears alive and wakes every waiter so the tasks can end.
 */
package com.ixdero.net.io.http;

import com.ixdero.nat.io.NIOUtil;
import com.ixdero.nat.io.StreamUtil;
import com.ixdero.net.io.Connection;
import com.ixdero.net.io.ConnectionHandler;
import com.ixdero.net.io.SocketAgent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This implements an HTTP(S) based channel
 * 
 *
 */
public class HttpConnection implements Connection {
	private final HttpClient client;
	private final Executor connectionTaskHandler;
	private final SocketAgent agent;
	private final ConnectionHandler handler;
	private final String url;
	/**
	 * Bytes from consumer.offset up to position are written by the handler but not yet sent.
	 */
	private final ByteBuffer out;
	/**
	 * The Producer writes into the backing array from producer.offset; handleSelection sets the
	 * limit there, so the handler sees only received bytes.
	 */
	private final ByteBuffer in;
	private Consumer consumer;
	private Producer producer;
	private boolean disposed;
	private boolean verboseNetworkLogging;
	
	/**
	 * Stays 0 until the Consumer's first reply; the Producer sends nothing before then.
	 */
	private int session;
	private int activity;
	/**
	 * Volatile because the worker threads read it outside the monitor.
	 */
	private volatile boolean alive = true;
	private static final Logger log = Logger
			.getLogger("HttpConnection");
	
	/**
	 * Both buffers get the same capacity, and the handler is given them before the agent is first
	 * alerted.
	 */
	public HttpConnection(HttpClient client,Executor connectionTaskHandler,SocketAgent agent,ConnectionHandler handler,String url,int bufferSize){
		this.client = client;
		this.connectionTaskHandler = connectionTaskHandler;
		this.agent = agent;
		this.handler = handler;
		this.url = url;
		this.out = ByteBuffer.allocate(bufferSize);
		this.in = ByteBuffer.allocate(bufferSize);
		
		consumer = new Consumer();
		producer = new Producer();
		
			
		handler.init(this, in, out);
		
		agent.alert();
	}
	
	private String makeURL(){
		// With session 42 the result is url plus "?session=42"; with session 0 it is url
		// unchanged.
		return session!=0?url+"?session="+session:url;
	}
	
	@Override
	public void init(SelectionKey key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void finish() {
		dispose();
	}

	@Override
	public void close() {
		dispose();
	}
	/**
	 * Logs and swallows the two caught exception types, so a failed close never interrupts
	 * disposal.
	 */
	private static void close(InputStream in){
		
		if(in!=null) {
			try {
				in.close();
			} catch (IOException e) {

				log.log(Level.WARNING,null,e);
			} catch (IndexOutOfBoundsException e) {
				
				log.log(Level.WARNING,null,e);
			}
		}
	}
	
	@Override
	public void dispose() {

		// The flag is checked outside the lock, so a repeated call returns at once; notifyAll then
		// lets each waiting task see alive as false and return.
		if(disposed) return;
		disposed = true;
		synchronized (this) {

			close(producer.response);
			close(consumer.response);
			
			alive = false;
			
			notifyAll();
		}
		handler.dispose();
	}

	public boolean isValid() {
		return alive;
	}

	
	@Override
	public void alert() {

		
		connectionTaskHandler.execute(new Runnable(){

			@Override
			public void run() {
				callHandleSelection();
			}
			
		});
		
	}

	/**
	 * Rethrows a stored task exception once, the Consumer's first, and clears it so it is not
	 * thrown again.
	 */
	private void checkExceptions() throws Exception{
		Exception e = consumer.exception;
		if(e!=null){
			consumer.exception = null;
			throw e;
		}
		e = producer.exception;
		if(e!=null){
			producer.exception = null;
			throw e;
		}
	}
	
	public void callHandleSelection(){
		if(alive){//check first to avoid overhead on MyThread[] lines below
			
		}else return;
	
		// Any exception, including one rethrown by checkExceptions, clears alive and leads to
		// dispose, which also releases a task blocked in its error handler.
		try{
		handleSelection();
		}catch(Exception e){
			alive = false;
			log.log(Level.WARNING,null,e);
		}finally{
			if(alive){//check here again in case modified above
				
			}else{
				
				dispose();
			}
		}
	}
	private void handleSelection()throws Exception{
		
		// The first call starts both tasks.
		if(!started){
			//add the runnables only when we are fully ready to process outside the synch block below.
			started = true;
			MyThread.start(consumer);
			MyThread.start(producer);
		}
		
		synchronized(this){
			checkExceptions();
			
			// The buffer is cleared only after everything written has been sent, so the handler's
			// next write starts at 0.
			if(consumer.offset==out.position()){
				
				((Buffer) out).clear();
				consumer.offset = 0;
			}
	
			((Buffer) in).limit(producer.offset);
			
			
			// When the Producer has filled in, the buffer is compacted and flipped, and the new
			// limit becomes its next write offset.
			if(producer.offset==in.capacity()){
				NIOUtil.compact(in);
				((Buffer) in).flip();
				producer.offset = in.limit();
			}
			
			in.position();
			out.position();
	
			
			// Runs under the monitor; notifyAll afterwards wakes tasks waiting for new output or
			// free input space.
			handler.process();
			checkExceptions();
			notifyAll();
		}
	}
	
	private boolean started;
	

	private class Consumer implements Runnable{
		public int offset;
		private InputStream response;
		private Exception exception;
		
		public void work()throws IOException,InterruptedException{
		
			// The length of the last request that got a reply; it is added to offset only then, so
			// handleSelection cannot clear out while those bytes are in flight. Example: position
			// 10 and offset 0 give c = 10; after the reply offset becomes 10, and out can be
			// cleared.
			int lastActivity = 0;
			while(alive){

				
				int c;
				
				synchronized(HttpConnection.this){

					if(lastActivity!=0){//there was an earlier HTTP request
						this.offset+=lastActivity;

						agent.alert();
					}
					if(this.offset==out.position()){

						//no data...
						agent.alert();
					}
loop:				while(true){
						if(this.offset==out.position()){
				
							HttpConnection.this.wait();

						}else{
							c = out.position()-this.offset;
							break loop;
						}
						if(alive){

						}else return;
					}
				}

				if(verboseNetworkLogging)log.warning(HttpConnection.this+" sending HTTP request of length: "+c);	
				// The request is sent outside the lock, reading bytes offset to offset+c straight
				// from out's backing array.
				response = client.sendRequest(makeURL(), out.array(), out.arrayOffset()+offset,c);
				try {
					
					// Each reply starts with an int; the first one sets the session and wakes the
					// Producer waiting for it.
					int s = StreamUtil.readIntFrom(response);
					activity++;//real activity since readInt has worked
					if(HttpConnection.this.session==0){
						synchronized(HttpConnection.this){
							HttpConnection.this.session = s;
							HttpConnection.this.notifyAll();
						}
					}
				} finally {
					close(response);
					response = null;
				}
				if(verboseNetworkLogging)log.warning(HttpConnection.this+" got response: "+session);
				lastActivity = c;//we now know it is real activity.
				
			}
		}

		@Override
		public void run() {
			
			
			while(alive){
	
				try{
				
				work();
				}catch(IOException e){
					handleRunException(e);
				} catch (InterruptedException e) {
					handleRunException(e);
				} catch (RuntimeException e) {
					handleRunException(e);
				}catch(Error e){
					log.log(Level.WARNING, "http consumer error: "+e.getMessage());
					alive = false;
				}
			}

			close(response);
		}
		
		/**
		 * Stores the exception for checkExceptions, then blocks until dispose clears alive, so the
		 * task does not retry.
		 */
		private void handleRunException(Exception e ){
			log.log(Level.WARNING, "http consumer exception: "+e.getMessage());
			synchronized(HttpConnection.this){
	
				exception = e; 
				
				agent.alert();
				while(alive){
					try {
						HttpConnection.this.wait();
					} catch (InterruptedException e1) {
						
					}//wait for dispose!
				}
			}
		}
	}
	
	
	private class Producer implements Runnable{
		public int offset;
		private InputStream response;
		private Exception exception;
		
		private void work()throws Exception{
			
			// Bytes from the last read; they are added to offset under the lock before space is
			// checked again.
			int read = 0;
		
			while(alive){

			
				int c;
				synchronized(HttpConnection.this){

					
					
					
					if(read!=0){
						offset+=read;
						agent.alert();
					}
					if(session==0|| offset==in.capacity()){
						//no data...
						agent.alert();
					}
					while(true){
						if(session==0||offset==in.capacity()){
				
							HttpConnection.this.wait();

						}else{
							// c is the free space left at the end of in.
							c = in.capacity()-offset;
							break;
						}
						if(alive){

						}else return;
					}
				}
				if(response==null){
					if(verboseNetworkLogging)log.warning(HttpConnection.this+" sending empty HTTP request");
					response = client.sendRequest(makeURL(),null,0,0);
					StreamUtil.skip(response, 32*1024);
				}
				// A return of -1 ends this response; the next pass opens a new empty request.
				read = response.read(in.array(), in.arrayOffset()+offset, c);

				activity++;
				
				if(read==-1){
					read = 0;
					close(response);
					response = null;
				}
			}
		}
		
		@Override
		public void run() {

			while(alive){
		
				try{
				
				work();
				}catch(Exception e){
					log.log(Level.WARNING, "http producer exception: "+e.getMessage());
					// Like the Consumer, it stores the exception and blocks until disposal, but it
					// also closes the open response first.
					synchronized(HttpConnection.this){
			

						exception = e; 
						
						close(response);
						response = null;
						agent.alert();
						while(alive){
							try {
								HttpConnection.this.wait();
							} catch (InterruptedException e1) {
								
							}//wait for dispose!
						}
					}
					
					
				}catch(Error e){
					
					log.log(Level.WARNING, "http producer error: "+e.getMessage());
					alive = false;
				}
			}
			
			close(response);
		}
	}
	
	/**
	 * Reuses daemon threads: start gives the task to an idle pooled thread or creates a new one.
	 * An idle thread's task is always null, and notifyAll wakes every idle thread, but only the
	 * one given a task leaves its wait loop.
	 */
	public static class MyThread extends Thread{
		private MyThread(Runnable r) {
			task = r;
			setDaemon(true);
		}
		private static final LinkedList<MyThread> pool = new LinkedList<MyThread>();
		public static void start(Runnable r){
			synchronized(pool){
				if(pool.isEmpty()){
					new MyThread(r).start();
				}else{
					MyThread t = pool.removeFirst();
					if(t.task!=null) throw new RuntimeException();
					t.task = r;
					pool.notifyAll();
				}
			}
		}
		
		private Runnable task;
		public void run(){
			while(true){
				task.run();
				task = null;
				synchronized(pool){
					pool.add(this);
				
					while(task==null){
						try {
							pool.wait();
						} catch (InterruptedException e) {
							
						}
					}
				}
				
			}
		}
	}
	
	
}
