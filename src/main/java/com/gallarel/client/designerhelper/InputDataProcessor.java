/*
 * Parses a request document by copying the root's Command and SessionId children into an
 * InputDataObject. It then lets a subclass read more from the same root through the postParse hook
 * before returning the object.
 */
package com.gallarel.client.designerhelper;

import com.gallarel.template.object.dataobject.InputDataObject;
import com.gallarel.template.storage.xml.Util;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class InputDataProcessor implements OrganizationConstants {

	public static void main(String[] args) {
		new InputDataProcessor();
	}

	/**
	 * Reads the Command and SessionId elements of the root element.
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public InputDataObject parse(InputStream in) throws IOException {
		Document document = null;
		try {
			SAXReader saxReader = new SAXReader();
			// keep external entities and DTDs out of the parse
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = saxReader.read(in);
		} catch (Exception e) {
			// A failure to read the stream or parse the XML surfaces as an IOException that wraps
			// the cause.
			throw new IOException(e);
		}

		Element rootEle = document.getRootElement();
		InputDataObject inputData = new InputDataObject();

		String command = Util.elementAsString(rootEle, COMMAND);
		String sessionId = Util.elementAsString(rootEle, SESSIONID);

		inputData.setCommand(command);
		inputData.setSessionId(sessionId);
		
		// Runs after command and session id are set, so an override sees both along with the root
		// element.
		postParse(inputData,rootEle);

		return inputData;
	}
	
	/**
	 * Empty here; a subclass overrides it to fill further fields of inputData from the root.
	 */
	protected void postParse(InputDataObject inputData,Element rootEle) {
		//do nothing
	}

}
