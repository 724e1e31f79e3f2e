/*
 * Prints the Base64 encodings of two fixed words to standard output.
 */
package com.gallarel.engine.foundation.test;

import com.gallarel.engine.util.Base64;

public class Test {
	
	public static void main(String[] args) {
		System.out.println(Base64.encodeString("mac"));
		System.out.println(Base64.encodeString("users"));
		
	}

}
