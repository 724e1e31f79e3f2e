/*
 * MySQL request store, which inherits all SQL from AbstractRequestStore unchanged.
 */
package com.gallarel.engine.foundation.request;

public class MySqlRequestStore extends AbstractRequestStore {
	
	  public static void main(String[] args)
	  {
		  
	  }
}
