/*
 * Writes roles to a stream as an XML document with a catalog root holding one Role element per
 * MFRole, each with Id, Name and Description children; serialize hands the list walk to
 * writeRoles, which calls writeRole once per entry.
 */
package com.gallarel.client.designerhelper;

import com.gallarel.api.identity.MFRole;
import com.gallarel.template.storage.xml.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class RolesSerializer implements OrganizationConstants {

	public RolesSerializer() {
	}

	public void serialize(List roles, OutputStream out) throws IOException {

		Document document = DocumentHelper.createDocument();
		document.addElement("catalog");

		Element rootEle = document.getRootElement();
		writeRoles(roles, rootEle);

		// Closing the writer also closes out.
		XMLWriter output = new XMLWriter(out);
		output.write(document);
		output.close();

	}

	protected void writeRole(MFRole role, Element parent) {

		org.dom4j.Element roleElement = Util.addElement(parent, "Role");

		Util.addElement(roleElement, "Id", role.getRoleId(), "");
		Util.addElement(roleElement, "Name", role.getRoleName(), "");
		Util.addElement(roleElement, "Description", role.getDescription(),
				"");

	}

	protected void writeRoles(List roles, org.dom4j.Element parent) {

		// A null or empty list is not an error, and the output is just an empty catalog root.
		if (null == roles || 0 == roles.size())
			return;

		Iterator iter = roles.iterator();
		while (iter.hasNext()) {
			MFRole role = (MFRole) iter.next();
			writeRole(role, parent);
		}

	}

}
