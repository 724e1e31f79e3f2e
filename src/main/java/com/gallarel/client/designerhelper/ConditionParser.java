/*
 * Reads an XML document holding an optional Expression and a Variables list, and turns each
 * variable into a typed initial value on a new DataStruct. The expression text is kept on the
 * parser itself, so getXPression must be read after parse, on the same instance. Each variable
 * supplies a Name and a numeric Type code, and blank values get a per-type default before
 * conversion.
 */
package com.gallarel.client.designerhelper;

import com.gallarel.api.data.BasicDataType;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.template.object.util.XMLEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ConditionParser {

	/**
	 * Stays null until a parse meets an Expression element, and is overwritten only when one is
	 * present, so a reused instance can keep the previous document's expression.
	 */
	private String xPression;
	
	public String getXPression(){
		return this.xPression;
	}
	
	public DataStruct parse(InputStream in)
			throws IOException, MFFoundationException {

		Document document = null;
		try {
			SAXReader saxReader = new SAXReader();
			// keep external entities and DTDs out of the parse
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = saxReader.read(in);
		} catch (Exception e) {
			// Any read or parse failure surfaces as an IOException that keeps the original
			// exception as its cause.
			throw (IOException) new IOException(e.getMessage()).initCause(e);
		}

		Element rootEle = document.getRootElement();

		// Variables is required, and only Expression may be absent.
		Element dataEle = rootEle.element("Variables");
		//get the condition value
		Element xPressionEle = rootEle.element("Expression");
		//用幽灵节点带出表达式
		if(xPressionEle != null){
			this.xPression = xPressionEle.getText();
		}
		
		DataStruct data = new DataStruct();
		List elements = dataEle.elements(); 
		for (Iterator iter = elements.iterator(); iter.hasNext();) {
			Element element = (Element) iter.next();
			String name = element.attributeValue("Name");
			String typeStr = element.attributeValue("Type");
			// Type must be a decimal integer once trimmed, e.g. " 3 " gives 3; a missing or
			// non-numeric Type throws.
			int typeValue = Integer.valueOf(typeStr.trim()).intValue();
			String value = element.getText();
			switch (typeValue) {
			case BasicDataType._BOOLEAN_TYPE:
				// Only "true" in any letter case yields true, and blank text becomes "False", so
				// it yields false.
				if (value == null || value.trim().length() == 0){
					value = "False";
				}
				data.setInitialBoolean(name, Boolean.valueOf(value));
				break;
			case BasicDataType._STRING_TYPE:
				if(value == null){
					value = "";
				}
                data.setInitialString(name, XMLEncoder.decode(value));
				break;
			case BasicDataType._LONG_TYPE:
				// Blank becomes "0", but a non-blank value is parsed untrimmed, so " 7" throws
				// NumberFormatException.
				if(value == null || value.trim().length() == 0){
					value = "0";
				}
				data.setInitialLong(name, Long.valueOf(value));
				break;
			case BasicDataType._DOUBLE_TYPE:
				if(value == null || value.trim().length() == 0){
					value = "0.0";
				}
				data.setInitialDouble(name, Double.valueOf(value));
				break;
			case BasicDataType._INT_TYPE:
				if(value == null || value.trim().length() == 0){
					value = "0";
				}
				data.setInitialInt(name, Integer.valueOf(value));
				break;
			case BasicDataType._DATETIME_TYPE:
				// A blank date becomes the current time, and Timestamp.toString gives a form that
				// Timestamp.valueOf reads back. Other values must follow yyyy-mm-dd hh:mm:ss with
				// optional fractions.
				if(value == null || value.trim().length() == 0){
					value = new Timestamp(System.currentTimeMillis()).toString();
				}
				data.setInitialDate(name, Timestamp.valueOf(value));
				break;
			default:
				throw new MFFoundationException("This type isn't supported!");
			}
		}
		return data;
	}
}
