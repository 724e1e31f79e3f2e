/*
 * Sends SMS requests over a socket opened through Connection, which first closes any socket the
 * same thread opened before. A request is one frame: STX, a fixed-width ASCII header, the body,
 * then ETX. The reply is read up to ETX, and a six-character id inside it decides success.
 */
package com.gallarel.engine.foundation.channel.sms;

import com.gallarel.api.integration.SMSVendorInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

/**
 * The NetLynxClient class sends SMS requests to a server over a socket connection.
 * 
 **/
public class NetLynxClient implements SMSVendorInterface{
	String host;
	int  port;
	/**
	 * Header fields go out in this order; the trailing numbers are their widths in characters.
	 */
	private String version="CGP0102";                //7
	private String sendCommand="S";                 //1
	private String pad0="             ";            //13  
	private String pad1="                                "; //32
	private String pad2="00000000000000000";        //17
	private String pad3="0000";                     //4       
	private String pad4="0007UNICODE";              //11
	
	public void send(String[] mobile, String text) throws UnsupportedEncodingException, Exception,IOException{
		
		BufferedInputStream bis=null;
		BufferedOutputStream bos=null;
		Socket skt=null;
		StringBuffer sb=new StringBuffer("");
		String return_id=null;
		try{
			skt=Connection.connect(this.host,this.port);
			bis=new BufferedInputStream(skt.getInputStream());
			bos=new BufferedOutputStream(skt.getOutputStream());
			
			byte[] msg=null;
			{
			    String msgInfo=null;
			    // The fixed part of the header comes to 7+1+13+32+17 = 70 characters; getBytes
			    // below encodes it with the platform default charset.
			    sb.append(version);
			    sb.append(sendCommand);
			    sb.append(pad0);
			    sb.append(pad1);
			    sb.append(pad2);
			    sb.append(msgInfo);
			
			    // request framed by STX (0x02) and ETX (0x03)
			    bos.write(2);
			    bos.write(sb.toString().getBytes());
			    bos.write(msg);
			    bos.write(3);
			    bos.flush();
			}
			
			sb=new StringBuffer("");
			int c=0; 

			// skip the leading byte, then collect the response up to ETX
			if((c=bis.read())==2){}
			// A stream that ends before ETX arrives would otherwise loop forever on -1, so it is
			// turned into an IOException.
			while((c=bis.read())!=3){
				if (c==-1) throw new IOException("Connection closed before end of response");
				sb.append((char)c);
			}
			// The id is characters 12 to 17 of the reply body; a reply shorter than 18 characters
			// throws StringIndexOutOfBoundsException, which the IOException handler does not
			// catch.
			return_id=sb.substring(12,18);
			Connection.close();
			
		}catch(IOException e){
			// Any I/O failure, refused connection or not, gets this one message with the original
			// exception attached as the cause.
			throw new Exception("Connection refused Exception", e);
		}finally{
			// Closes the socket on every path, including after the exception above.
			if (skt!=null){
				try{ skt.close(); }catch(IOException ignored){}
			}
		}
		// An id of zero is treated as a server error and the whole reply goes into the message; a
		// non-numeric id throws NumberFormatException.
		if (Integer.parseInt(return_id)==0){
			throw new Exception("Server Error:"+sb.toString());
		}
	}
	
	/**
	 * Right-pads to the 32-character width of pad1, so "abc" gains 29 spaces; input longer than 32
	 * characters throws.
	 */
	private String formatString(String s){
		return s+pad1.substring(s.length());
	}
	
	/**
	 * Drops the first two bytes, then writes 0x00 as 0x04 0x01 and 0x04 as 0x04 0x04. The first
	 * pass counts these bytes to size the output: {x, y, 0x41, 0x00, 0x04} gives {0x41, 0x04,
	 * 0x01, 0x04, 0x04}.
	 */
	private byte[] formatByte(byte[] b){
		int size=b.length-2;
		byte[] b1=new byte[b.length-2];
		int j=0;
		for(int i=0;i<size;i++){
			b1[i]=b[i+2];
			if (b1[i]==0x00 || b1[i]==0x04) j++;
		}
		byte[] b2=new byte[size+j];
		j=0;
		for(int i=0;i<size;i++){
			byte b3=b1[i]; 
			if (b3==0x00){
				b2[j++]=0x04;b2[j++]=0x01;
			}else if (b3==0x04){
				b2[j++]=0x04;b2[j++]=0x04;
			}else b2[j++]=b3;
		}
		return b2;
	}
	/**
	 * Puts 0x1b in front of every 0x02, 0x03 and 0x1b, so body bytes can't be read as STX or ETX;
	 * {0x41, 0x03} becomes {0x41, 0x1b, 0x03}.
	 */
	private byte[] _formatByte(byte[] b){
		int size=b.length;
		int j=0;
		for(int i=0;i<size;i++){
			if (b[i]==0x02 || b[i]==0x03 || b[i]==0x1b) j++;
		}
		byte[] b1=new byte[size+j];
		j=0;
		for(int i=0;i<size;i++){
			byte b2=b[i]; 
			if (b2==0x02 || b2==0x03 || b2==0x1b) b1[j++] = 0x1b; 
			b1[j++]=b2;
		}
		return b1;
	}
}
