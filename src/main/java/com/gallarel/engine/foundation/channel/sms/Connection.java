package com.gallarel.engine.foundation.channel.sms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The Connection class is an abstract class, has two methods:connect and close
 * 
 **/
public abstract class Connection{
	
	/**
	 * Static fields, so every caller shares one socket and stream pair, and each connect closes and
	 * replaces the previous socket.
	 */
	private static Socket skt=null;
	private static BufferedInputStream bis=null;
	private static BufferedOutputStream bos=null;
	private String host=null;
	private int port=0;
	
	protected static Socket connect(String host, int port) throws IOException {
			
			if(skt!=null){
				try{ skt.close(); }catch(IOException e){ }
			}
			skt=new Socket(host,port);
			bis=new BufferedInputStream(skt.getInputStream());
			bos = new BufferedOutputStream(skt.getOutputStream());
		return skt;
	}

	/**
	 * Closes whatever the last connect opened, output stream first. Null fields are skipped, so a
	 * call before any connect does nothing.
	 */
	protected static void close() throws IOException{
		if(bos!=null) bos.close();
		if(bis!=null) bis.close();
		if(skt!=null) skt.close();
	}
}
