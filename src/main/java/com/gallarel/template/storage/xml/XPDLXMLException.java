/*
 * The exception type that parse and serialize declare. Each of its four constructors hands its
 * message and cause unchanged to WFTmplException.
 */
package com.gallarel.template.storage.xml;

import com.gallarel.template.object.WFTmplException;

public class XPDLXMLException extends WFTmplException {

	public XPDLXMLException() {
		super();
	}

	public XPDLXMLException(String message) {
		super(message);
	}

	public XPDLXMLException(Throwable cause) {
		super(cause);
	}

	public XPDLXMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
