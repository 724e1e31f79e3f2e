/*
 * Serializable holder of two int coordinate arrays and two id strings, all set once by the
 * constructor.
 */
package com.gallarel.api.template.process;

import java.io.Serializable;

public class ActionRect implements Serializable{

	private int[] px;
	private int[] py;
	private String ptid;
	private String btid;
	
	/**
	 * Returns the stored array itself, not a copy, so a caller's changes show here; gety works the
	 * same way.
	 */
	public int[] getx(){
		return this.px;
	}
	
	public int[] gety(){
		return this.py;
	}
	
	public String getPtid(){
		return this.ptid;
	}
	public String getBtid(){
		return this.btid;
	}
	
	public ActionRect(int[] px, int[] py, String ptid, String btid){
		this.px = px;
		this.py = py;
	    this.ptid = ptid;
		this.btid = btid;
	}
}
