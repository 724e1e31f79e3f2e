/*
 * Writes users to a stream as an XML document with a Users root holding one User element per
 * MFUser, each with Id and Name children; serialize hands the walk to writeUsers, which calls
 * writeUser once per entry, and closing the writer also closes out.
 */
package com.gallarel.client.designerhelper;

import com.gallarel.api.identity.MFUser;
import com.gallarel.template.storage.xml.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class UsersSerializer implements OrganizationConstants {

	public UsersSerializer() {
	}

	public void serialize(List users, OutputStream out) throws IOException {

		Document document = DocumentHelper.createDocument();
		document.addElement("Users");

		Element rootEle = document.getRootElement();
		writeUsers(users, rootEle);

		XMLWriter output = new XMLWriter(out);
		output.write(document);
		output.close();

	}

	protected void writeUser(MFUser user, Element parent) {

		org.dom4j.Element userElement = Util.addElement(parent, "User");

		Util.addElement(userElement, "Id", user.getUserId(), "");
		Util.addElement(userElement, "Name", user.getUserName(), "");
	}

	protected void writeUsers(List users, org.dom4j.Element parent) {

		// A null or empty list yields just an empty Users root, not an error.
		if (null == users || 0 == users.size())
			return;

		Iterator iter = users.iterator();
		while (iter.hasNext()) {
			MFUser user = (MFUser) iter.next();
			writeUser(user, parent);
		}

	}

}
