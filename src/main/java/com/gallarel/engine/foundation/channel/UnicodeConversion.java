/*
 * Converts strings between character encodings and between text and hexadecimal code units.
 * convertToUCS2 encodes with the platform default charset and decodes those bytes as enc.
 * convertFromUCS2 encodes in enc and decodes with the platform default. getUnicodeString turns
 * each character into hex through UnicodeFormatter, and toUnicode turns groups of four hex digits
 * back into characters.
 */
package com.gallarel.engine.foundation.channel;

import com.gallarel.engine.foundation.channel.mail.UnicodeFormatter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

/**
 * 
 * Topic Unicode Conversion
 */
public class UnicodeConversion {

	/**
	 * Convert a non-UCS2-encoded string to UCS2 encoded
	 */
	public static String convertToUCS2(String nonUCS2String, String enc) throws Exception {
		String ucs2String = null;
		// Uses the platform default charset; only the first line is returned, and an empty input
		// gives null because readLine finds no characters.
		byte[] bSrc = nonUCS2String.getBytes();

		ByteArrayInputStream bais = new ByteArrayInputStream(bSrc);
		BufferedReader br = new BufferedReader(new InputStreamReader(bais, enc));

		ucs2String = br.readLine();
		br.close();
		return ucs2String;
	}

	/**
	 * Convert a UCS2 encoded string to the given encoding
	 */
	public static String convertFromUCS2(String ucs2String, String enc) throws Exception {

		String asciiString = null;
		byte[] bSrc = ucs2String.getBytes("Unicode");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter osr = new OutputStreamWriter(baos, enc);
		osr.write(ucs2String, 0, ucs2String.length());
		osr.flush();

		// The bytes written in enc are decoded here with the platform default charset.
		asciiString = baos.toString();
		baos.close();
		osr.close();
		return asciiString;
	}
	
	  /**
	   * The input is padded on the right with zeros, so "41" becomes "4100" and yields U+4100,
	   * while "00410042" yields "AB"; a non-hex digit throws NumberFormatException.
	   */
	  public static String  toUnicode(String str)
	  {
	     int   i;
	     int   c = 0;
	     Vector  vResult = new Vector();
	     
	     // pad with zeros up to a multiple of four hex digits
	     int addLen = (4 - str.length() % 4) % 4;
	     String space = "";
	     for(int th = 0 ; th < addLen ; th++){
	    	 space = space + "0";
	     }
	     
	     str = str + space;
	     
	     for(i=0; i<str.length() ; i=i+4)
	     {
	        String temp = str.substring(i, i+4);
	        c = Integer.parseInt(temp, 16);

	        vResult.add(""+((char)c));
	      
	     }
	     
	     String stringResult = "";
	     for(int index = 0 ; index < vResult.size(); index++){
	    	 stringResult += vResult.get(index);
	     }
	    
	     return stringResult;
	  }
	
	public static String getUnicodeString ( String text , String enc ) throws Exception {
		StringBuffer result = new StringBuffer();
		
		byte[] bSrc = text.getBytes();
		ByteArrayInputStream bais = new ByteArrayInputStream(bSrc);
		BufferedReader br = new BufferedReader(new InputStreamReader(bais , enc));
		int ch;
		StringBuffer writetmp=new StringBuffer("");
		// Reads every character, unlike readLine in convertToUCS2, so line breaks are kept and
		// converted too.
		while((ch=br.read())!=-1){
		    writetmp.append((char)ch);
		}
		text=writetmp.toString();
		
		char[] d = text.toCharArray();
		for (int i=0;i<d.length;i++) {
			result.append(UnicodeFormatter.charToHex(d[i]));
		}
		return result.toString();
	}
	
	
	

}
