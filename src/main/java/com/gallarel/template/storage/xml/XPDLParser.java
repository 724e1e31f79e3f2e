/*
 * Declares one operation that reads a stream and returns a WorkflowPackage, inheriting every
 * XPDLConstants name for implementations.
 */
package com.gallarel.template.storage.xml;

import com.gallarel.template.object.WorkflowPackage;

import java.io.IOException;
import java.io.InputStream;

public interface XPDLParser extends XPDLConstants {
	/**
	 * return a WorkflowPackage
	 */
	public WorkflowPackage parse(InputStream in) throws IOException,
			XPDLXMLException;

}
