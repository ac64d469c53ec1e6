/*
 * Parses base-36 strings into long ids; decode narrows that long to int, dropping its high bits.
 */
package com.ixdero.shared.util;

import java.util.Random;

public class Base36 {

	private static Random randomizer = new Random();
	

	public static int decode(String idString){
		return (int)decodeLong(idString);
	}
	
	public static long decodeLong(String idString) {
		return Long.parseLong(idString, 36);
	}


}
