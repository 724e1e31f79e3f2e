/*
 * Reads an XML resource from the classpath and checks the attributes of matching child elements of
 * the root. The resource, element and attribute names are Base64 constants. paseContent drives the
 * flow: it loads the stream, parses it with getDocument, and walks the root's children. Each
 * matching element must carry a signature attribute equal to the Base64 of four of its attribute
 * values joined by commas. The gathered values go into a ContentInfo, which checkContent then
 * tests for expiry with isExpired and for host address with checkIP. A failing step ends the JVM
 * with System.exit(0), in most cases after printing a decoded message.
 */
package com.gallarel.engine.foundation.test;

import com.gallarel.engine.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BPMConvertHelper{	
	// encoded resource, element and attribute names, decoded at use
	private static String encodedName1="YXNkcF9icG1fbGljZW5zZS54bWw=";
	private static String encodedName2="UHJvZHVjdExpY2Vuc2U=";
	private static String encodedName3="ZXhw";
	private static String encodedName4="aXA=";
	private static String encodedName5="dXNlcg==";
	private static String encodedName6="4001628FB4113DF2";
	private static String encodedName9="c2lnbmF0dXJl";

	private static String error1="SW52YWxpZCBsaWNlbnNlIGNvbnRlbnQ=";
	private static String error2="TGljZW5zZSBFeHBpcmVkIGFscmVhZHk=";
	private static String error3="SW52YWxpZCBJUA==";
	private static String error4="SW52YWxpZCBWZXJzaW9u";

	/**
	 * Returns the Base64 encoding of str, the same encoding paseContent compares the signature
	 * attribute against.
	 */
	public String converte(String str){
		return Base64.encodeString(str);		
	}

	public void paseContent(){


		ClassLoader classLoader = getClass().getClassLoader();
		InputStream in = null;
		
		try{
			in = classLoader.getResourceAsStream(Base64.decodeToString(encodedName1));
		}catch(Exception e){
			System.out.println("can not found the configuration file:"+Base64.decodeToString(encodedName1)+" in the classpath!");
			System.exit(0);
		}
		
		// getResourceAsStream returns null for a missing resource rather than throwing, so this
		// check, not the catch above, handles that case.
		if(in == null){
			System.out.println("can not found the configuration file:"+Base64.decodeToString(encodedName1)+" in the classpath!");
			System.exit(0);
		}

		Document doc = null;
		// getDocument returns null on any read failure, so the null check below is what stops
		// unparseable content; the catch here only covers the declared exception.
		try{
			doc = getDocument(in);
		}catch(DocumentException e){
		}

		if(doc == null){
			System.out.println(Base64.decodeToString(error1));
			System.exit(0);
		}

		Element root = doc.getRootElement();
		Iterator itElem = root.elementIterator();
		ContentInfo info = new ContentInfo();
		// Each matching element overwrites the values in info, so with several matches the last
		// one's values reach checkContent, though every match must pass its own signature check.
		while(itElem.hasNext()){
			Element elem = (Element)itElem.next();
			if(elem.getName().equals(Base64.decodeToString(encodedName2))){
				String expValue = elem.attributeValue(Base64.decodeToString(encodedName3));
				String ipValue = elem.attributeValue(Base64.decodeToString(encodedName4));
				String value5 = elem.attributeValue(Base64.decodeToString(encodedName5));
				String value6 = elem.attributeValue(Base64.decodeToString(encodedName6));
				info.setName3(expValue);
				info.setName4(ipValue);
				info.setName5(value5);
				info.setName6(value6);

				// the expected value of the check attribute is the encoded joined values
				String fullValue = ipValue+","+expValue+","+value6+","+value5;
				// With attributes read as exp=E, ip=I, the fifth-named attribute as U and the
				// sixth-named as S, the string encoded here is "I,E,S,U", so a valid signature
				// must follow this order. A missing attribute joins in as the text "null".
				fullValue = Base64.encodeString(fullValue);
				String checkValue = elem.attributeValue(Base64.decodeToString(encodedName9));
				if(!fullValue.equals(checkValue)){
					System.out.println(Base64.decodeToString(error1));
					System.exit(0);
				}
			}
		}

		if(info!=null)
		{
			checkContent(info);
		}else{
			System.out.println(Base64.decodeToString(error1));
			System.exit(0);
		}
	}

	/**
	 * Expiry is checked before address; an address failure exits here without a message, any text
	 * comes from inside checkIP.
	 */
	private void checkContent(ContentInfo info){
		String exp = info.getName3();
		if(isExpired(exp))
		{
			System.out.println(Base64.decodeToString(error2));
			System.exit(0);
		}
		String ip = info.getName4();
		if(!checkIP(ip)) 
		{
			System.exit(0);
		}
	}

	/**
	 * getDate never returns null, and an empty or unparseable value becomes the epoch, which the
	 * current time is after, so it counts as expired.
	 */
	public boolean isExpired(String value)
	{
		Date date = getDate(value);
		Timestamp time = null;
		if(date != null)
		{
			time = new Timestamp(date.getTime());
		}
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		return currentTime.after(time);
	}

	/**
	 * Accepts the loopback literal at once, then resolves the local host name to all its
	 * addresses, falling back to resolving the host address if the name fails. A match is equality
	 * or the local address followed by a comma inside expectedIp, so expected "A,B" matches local
	 * address A through "A,".
	 */
	static boolean checkIP(String expectedIp)
	{
		if("127.0.0.1".equals(expectedIp))
			return true;

		try
		{
			InetAddress[] addresses = null;
			InetAddress localHost = null;
			try
			{
				localHost = InetAddress.getLocalHost();
			}catch(UnknownHostException unknownHostException)
			{
				System.out.println(Base64.decodeToString(error3)+unknownHostException);
				return false;
			}
			try
			{
				String hostName = localHost.getHostName();
				addresses = InetAddress.getAllByName(hostName);
			}catch(UnknownHostException ex)
			{
				try
				{
					String hostAddress = localHost.getHostAddress();
					addresses = InetAddress.getAllByName(hostAddress);
				}catch(UnknownHostException ex2)
				{
					System.out.println(Base64.decodeToString(error3));
					return false;
				}
			}
			String ip="";
			for(int i=0; i<addresses.length; i++)
			{
				addresses[i].getHostName();
				String hostAddr = addresses[i].getHostAddress();
				ip = hostAddr;
				if(expectedIp.equals(ip))
					return true;
				if(expectedIp.indexOf(ip+",")>=0) return true;
			}


			// Second pass: only the first address of each interface is tested, and only if it is
			// not site-local, not loopback and has no colon, i.e. IPv4.
			Enumeration netInterfaces = NetworkInterface.getNetworkInterfaces();
			NetworkInterface ni = null;
			InetAddress ipAdress = null;

			while(netInterfaces.hasMoreElements())
			{
				ni = (NetworkInterface)netInterfaces.nextElement();
				ipAdress = (InetAddress)ni.getInetAddresses().nextElement();
				if(!ipAdress.isSiteLocalAddress() && !ipAdress.isLoopbackAddress() && ipAdress.getHostAddress().indexOf(":")==-1)
				{
					ip = ipAdress.getHostAddress();
					if(expectedIp.equals(ip)) return true;
					if(expectedIp.indexOf(ip+",")>=0) return true;

				}
			}

			return false;
		}catch(NoSuchElementException e2)
		{
			System.out.println(Base64.decodeToString(error3));
		}catch(Exception e)
		{
			System.out.println(Base64.decodeToString(error3));
		}
		return false;
	}

	/**
	 * Parses yyyy-MM-dd with a US locale; null or unparseable input returns Date(0), not null.
	 */
	static Date getDate(String value)
	{
		try
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			return formatter.parse(value);
		}catch(Exception parseException)
		{}
		return new Date(0);
	}

	/**
	 * Non-validating reader that drops DTD declarations, and the resolver answers every external
	 * entity with empty input, so nothing outside the stream is fetched. Any read error yields
	 * null instead of an exception.
	 */
	private Document getDocument(InputStream in) throws DocumentException
	{
		boolean validate = false;
		SAXReader reader = new SAXReader(validate);
		reader.setValidation(false);
		reader.setIncludeExternalDTDDeclarations(false);
		reader.setIncludeInternalDTDDeclarations(false);
		EntityResolver resolver = new EntityResolver()
		{

			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
			{
				return new InputSource(new StringReader(""));
			}

		};
		reader.setEntityResolver(resolver);
		try
		{
			Document document = reader.read(in);
			return document;
		}catch(Exception e)
		{
			return null;
		}
	}




}
