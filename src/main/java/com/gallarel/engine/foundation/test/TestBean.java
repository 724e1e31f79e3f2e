/*
 * Prints the Date at epoch zero, the fallback getDate returns.
 */
package com.gallarel.engine.foundation.test;

import java.util.Date;

public class TestBean {

	public static void main(String[] args) {
		Date date=new Date(0);
		
		System.out.println(".................. the a is:"+date);
	}

}
