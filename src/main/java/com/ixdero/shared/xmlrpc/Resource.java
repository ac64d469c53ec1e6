/*
 * Carries a named, typed binary payload in a ByteBuffer along with a Long fingerprint. The
 * no-argument constructor sets type to "unknown" and leaves the other fields null; toString prints
 * the buffer object, not its bytes.
 */
package com.ixdero.shared.xmlrpc;

import java.nio.ByteBuffer;

public class Resource 
{
	public Resource()
	{
		type = "unknown";
	}

	public Resource(String type, String name, Long fingerprint, ByteBuffer data) {
		
		this.type=type;
		this.name=name;
		this.fingerprint = fingerprint;
		
		if(data!=null){
			this.data = data;
		}else{
			this.data = null;
		}
	}

	public String name;
	public Long fingerprint;
	public String type;
	public ByteBuffer data;

	
	public String getName(){
		return this.name;
	}
	
	public String toString(){
		return "type: " + this.type + " name: " + this.name + " fingerprint: " + this.fingerprint + " data " + this.data ;
	}
}
