/*
 * Declares an empty main entry point; running it does nothing.
 */
package com.gallarel.engine.foundation.template.db;

public class MFSoapProxy {
	public static void main(String[] args){
	}
}
