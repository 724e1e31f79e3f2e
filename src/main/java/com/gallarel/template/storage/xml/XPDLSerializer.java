/*
 * Declares one operation that writes a WorkflowPackage to a stream for a given version and
 * encoding, and implementations inherit every XPDLConstants name.
 */
package com.gallarel.template.storage.xml;

import com.gallarel.template.object.WorkflowPackage;

import java.io.IOException;
import java.io.OutputStream;

public interface XPDLSerializer extends XPDLConstants {
	/**
	 * serialize Package as XPDL file
	 */
	void serialize(final WorkflowPackage pkg, final OutputStream out,
			final String version, String encoding) throws IOException,
			XPDLXMLException;
}
