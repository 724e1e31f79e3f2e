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
	 * Static fields holding one socket and stream pair per thread, so each connect closes and
	 * replaces only the calling thread's previous socket.
	 */
	private static final ThreadLocal<Socket> skt=new ThreadLocal<Socket>();
	private static final ThreadLocal<BufferedInputStream> bis=new ThreadLocal<BufferedInputStream>();
	private static final ThreadLocal<BufferedOutputStream> bos=new ThreadLocal<BufferedOutputStream>();
	private String host=null;
	private int port=0;
	
	protected static Socket connect(String host, int port) throws IOException {
			
			if(skt.get()!=null){
				try{ skt.get().close(); }catch(IOException e){ }
			}
			skt.set(new Socket(host,port));
			bis.set(new BufferedInputStream(skt.get().getInputStream()));
			bos.set(new BufferedOutputStream(skt.get().getOutputStream()));
		return skt.get();
	}

	/**
	 * Closes whatever the calling thread's last connect opened, output stream first. Unset fields
	 * are skipped, so a call before any connect does nothing.
	 */
	protected static void close() throws IOException{
		if(bos.get()!=null) bos.get().close();
		if(bis.get()!=null) bis.get().close();
		if(skt.get()!=null) skt.get().close();
	}
}
