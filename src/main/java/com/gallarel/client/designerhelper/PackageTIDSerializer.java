/*
 * Writes a single package TID to a stream as a small XML document whose Package root holds one TID
 * child element; serialize builds the tree, writes it and closes the writer, which also closes
 * out.
 */
package com.gallarel.client.designerhelper;

import com.gallarel.template.storage.xml.Util;

import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class PackageTIDSerializer {

	public void serialize(String pkgTID, OutputStream out) throws IOException {

		Document document = DocumentHelper.createDocument();
		document.addElement("Package");

		Element rootEle = document.getRootElement();
		writePackage(pkgTID, rootEle);

		XMLWriter output = new XMLWriter(out);
		output.write(document);
		output.close();

	}

	private void writePackage(String pkgTID, Element parent) {
		Util.addElement(parent, "TID", pkgTID, "");
	}
}
