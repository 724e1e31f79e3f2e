/*
 * Writes role or user entries as an AuthItems XML document, one AuthItem element per entry with Id
 * and Name attributes. serialize builds the tree through writeAuthItems and then writes it to the
 * stream.
 */
package com.gallarel.client.designerhelper;

import com.gallarel.engine.foundation.domain.AuthItemInfo;
import com.gallarel.template.storage.xml.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * <AuthItems>
 *   <AuthItem Id="17" Name="Program managers">
 *   <AuthItem Id="18" Name="程序员">
 * </AuthItems>
 */
public class AuthInfosSerializer implements OrganizationConstants {

	/**
	 * @param authItems
	 * a list of AuthItemInfo containing role info or user info.
	 * @param out
	 * @throws IOException
	 */
	public void serialize(List authItems,OutputStream out) throws IOException {
		Document document = DocumentHelper.createDocument();
		document.addElement("AuthItems");
		Element rootEle = document.getRootElement();
		// A null or empty list still produces a document, with an empty AuthItems root.
		if(authItems != null && authItems.size()>0){
			writeAuthItems(authItems, rootEle);
		}
		XMLWriter output = new XMLWriter(out);
		output.write(document);
		output.close();
		
	}

	/**
	 * Each element must be an AuthItemInfo and is written in list order; a subclass can call this
	 * to append items under any parent element.
	 */
	protected void writeAuthItems(List authItems, Element parent) {
		Iterator iter = authItems.iterator();
		while(iter.hasNext()){
			AuthItemInfo item = ((AuthItemInfo)iter.next());
			Element authItemEle = Util.addElement(parent, "AuthItem");
			Util.setAttribute(authItemEle, ID, item.getId());
			Util.setAttribute(authItemEle, NAME, item.getName());
		}
	}	
}
