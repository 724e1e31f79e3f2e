package com.gallarel.engine.foundation.test.domain;

import java.security.SecureRandom;
import java.util.Random;

/**
 * this class let you encrypt/decrypt a string in ECB mode.<br>
 */

public class Ecb
implements CryptoInterface
{
	int  cipherId=0;
	private Blowfish bf;
	boolean enabled;

	static final int MAX_MESS_SIZE = 256;

	public static final int MAXPASSWLEN = 28;

	static final String HEXTAB = "0123456789ABCDEF";

	byte [] key;

	public Ecb( ){
		bf = new Blowfish();
		enabled = false;
		key = null;
	}

	public void initialize(){

	}

	public boolean isEnabled(){
		return enabled;
	}

	public void setId(int _id){
		this.cipherId=_id;
	}

	public int getId(){
		return cipherId;
	}


	public String getPrivateKey(){ return getPublicKey(); }
	public String getPublicKey(){

		// the key is stored two bytes per character; take the low bytes
		int nLen = key.length >> 1;
		byte[] bkey = new byte[ nLen ];
		int j = 0;
		for( int i = 0; i < key.length; i++ )
			if( (i&1) != 0 )
				bkey[j++] = key[i];
		return new String(bkey);
	}

	public String generateKey(int len){

		Random r = new SecureRandom();

		String key = "";
		while( key.length() < len ){
			int i = r.nextInt();
			if( i < 0 ) i*=-1;
			String s = i+"";
			key += s;
		}
		key = key.substring(0,len);

		setKey(key);
		return key;
	}

	public void setKey(byte[] k){
		setKey(new String(k));
	}

	public void setKey( String pubKey,String prvKey){
		setKey(pubKey);
	}

	public void setKey( String k ){

		int nLen = k.length();

		if( nLen > MAXPASSWLEN )
			nLen = MAXPASSWLEN;

		byte[] bkey = new byte[ nLen << 1 ];
		int nPos = 0;
		for( int nI = 0; nI < nLen; nI++ ){
			char cActChar = k.charAt( nI );
			bkey[nPos++] = (byte)((cActChar >> 8) & 0xff );
			bkey[nPos++] = (byte)(cActChar & 0xff);
		}
		nLen <<= 1;


		key = new byte[bkey.length];

		enabled = true;
		for( nPos = 0; nPos < nLen; nPos++ )
		{
			key[nPos] = bkey[nPos];
			bkey[nPos] = 0;
		}
		bkey = null;
	}

	public boolean verify(){
		return Blowfish.selfTest();
	}

	public String encrypt( String sPlainText ){

	if( !enabled )
		return sPlainText;

	bf.setKey( key );

	// first of all: get length of message
	int nLen;
	int nOrigLen = nLen = sPlainText.length();
	// for easier en/decryption: make it a multiple of 4 characters
	if( (nLen & 3) != 0 )
		nLen = (nLen & ~3) + 4;
	// Java String is store in 16 bit format
	// we use 2*len, because we have 16 bit but the Blowfish
	// algorithm needs 8 bit
	byte[] buf = new byte[ nLen << 1 ];
	int nPos = 0;
	for( int nI = 0; nI < nLen; nI++ ) {
		char cActChar;
		// fill missing data with blanks
		if( nI < nOrigLen )
			cActChar = sPlainText.charAt( nI );
		else
			cActChar = ' ';
		// write two byte per character to make it compatible with
		// Java Strings
		buf[nPos++]=(byte)((cActChar >> 8) & 0xFF);
		buf[nPos++]=(byte)(cActChar & 0xFF);
	}
	bf.encrypt( buf );
	// now translate the encrypted message into an ASCII hex encoding
	nLen <<= 1;
	StringBuffer sbuf = new StringBuffer();
	sbuf.setLength(nLen << 1);
	nPos = 0;
	for( int nI = 0; nI < nLen; nI++ ) {
		sbuf.setCharAt(nPos++,HEXTAB.charAt((buf[nI] >> 4) & 0xF ) );
		sbuf.setCharAt(nPos++,HEXTAB.charAt(buf[nI] & 0xF ) );
	}
	return sbuf.toString();
}

	public String decrypt( String sCipherText ){

		if( !enabled )
			return sCipherText;

		bf.setKey( key );
		byte[] buf;
		// cut the length of the message down to a multiple of 16
		int nLen = sCipherText.length() & ~0xf;
		// Hex encoding -> length our message is * 2
		nLen >>= 1;
		// buf is used to store binary representation...
		buf = new byte[ nLen ];
		// first, translate from hex to binary
		int nPos = 0;
		for( int nI = 0; nI < nLen; nI++ ) {
			byte bActByte = 0;
			for( int nJ = 0; nJ < 2; nJ++ ) {
				bActByte <<= 4;
				char cActChar = sCipherText.charAt(nPos++);
				if ( cActChar >= 'A' && cActChar <= 'F' )
					bActByte|=(byte)(cActChar-'A')+10;
				else if( cActChar >= '0' && cActChar <= '9' )
					bActByte|=(byte)(cActChar-'0');
			}
			buf[nI]=bActByte;
		}
		bf.decrypt( buf );
		// restore the 2 byte/char representation
		nLen>>=1;
		StringBuffer sbuf = new StringBuffer();
		sbuf.setLength( nLen );
		nPos = 0;
		for( int nI = 0; nI < nLen; nI++ ) {
			// watch out for sign extension...
			sbuf.setCharAt(
					nI,
					(char)(((buf[nPos]<<8)&0xFF00)
							| (buf[nPos+1]&0xFF)) );
			nPos+=2;
		}
		// trim the padding blanks
		return sbuf.toString().trim();
	}

	public static String hexdump(byte[] todump){
		String sHexTab = "0123456789abcdef";
		String sDump = "";
		char [] dumpbuf = new char[ todump.length << 1 ];
		int nPos;
		byte bAct;
		nPos = 0;
		for( int nI = 0; nI < todump.length; nI++ ){
			bAct = todump[nI];
			dumpbuf[nPos++] = sHexTab.charAt((bAct >> 4) & 0xf);
			dumpbuf[nPos++] = sHexTab.charAt(bAct & 0xf);
		}
		return new String(dumpbuf);
	}

	public static String toString(byte[] bb){
		int nI=0;
		byte b;
		// copy up to the first carriage return
		for( nI=0; nI < bb.length; nI++ ){
			b = bb[nI];
			if( b == 13 ) break;
		}
		byte[] nb = new byte[nI];
		for( int i=0; i < nI; i++ ) nb[i] = bb[i];
		return new String(nb);
	}
	static String[] pass = {
		"user01","user02","user03","user04","user05","manager","admin"
	};
	public static void main(String [] args){
		String key_s = "<ECB_KEY>";
		Ecb api = new Ecb();
		api.setKey(key_s);
		System.out.println("Kernl:"+api.encrypt("Kernl"));
		System.out.println("1.2:"+api.encrypt("1.2"));
		System.out.println("Valid license:"+api.encrypt("Valid license"));
		System.out.println("Invalid license file:"+api.encrypt("Invalid license file"));
		System.out.println("Invalid license content:"+api.encrypt("Invalid license content"));
		System.out.println("License expired:"+api.encrypt("License expired"));
		System.out.println("Invalid IP:"+api.encrypt("Invalid IP"));
		System.out.println("Invalid product / version:"+api.encrypt("Invalid product / version"));
		System.out.println("Invalid usage:"+api.encrypt("Invalid usage"));
		System.out.println("Unknown:"+api.encrypt("Unknown"));
		System.out.println("File not found:"+api.encrypt("File not found"));
		System.out.println("InetError1:"+api.encrypt("Couldn't get LocalHost: "));
		System.out.println("InetError2:"+api.encrypt("Couldn't determine host address"));

		System.out.println("License_file_name:"+api.encrypt("beans_license.xml"));

	}
}
