/*
 * Serializable holder for a mobile number, its network and an optional name; every field starts
 * null, and the two-argument constructor leaves name null.
 */
package com.gallarel.engine.foundation.channel.sms;

import java.io.Serializable;

/**
* The Mobile class represent a mobile object and it's number and related network
*
**/
public class Mobile implements Serializable{

	private String network=null;
	private String number=null;
	private String name=null;
	public Mobile(){}
	public Mobile(String n, String s){
		network=n;
		number=s;
	}
	public Mobile(String n, String s,String name){
		network=n;
		number=s;
		this.name=name;
	}
	public String getNetwork(){
		return network;
	}

	public String getNumber(){
		return number;
	}
	public String getName(){
		return name;
	}

	public void setNetwork(String n){
		network=n;
	}

	public void setNumber(String s){
		number=s;
	}
	public void setName(String name){
		this.name=name;
	}
}
