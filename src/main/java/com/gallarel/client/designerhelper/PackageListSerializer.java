/*
 * Writes a list of workflow packages to a stream as an XML document with a PACKAGELIST root and
 * one Package child per entry. Each Package holds the package's ids, name, owner, submission
 * details, header version, author and publication status as child elements. serialize builds the
 * whole dom4j tree in memory, calling writePackage once per entry in list order, and only then
 * writes the tree and closes the stream.
 */
package com.gallarel.client.designerhelper;

import com.gallarel.api.template.PublicationStatus;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.storage.xml.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class PackageListSerializer implements OrganizationConstants {

	public PackageListSerializer() {

	}

	/**
	 * Writes the given packages as a <code>PACKAGELIST</code> document.
	 * 
	 * @param packages
	 *            the list of <code>WorkflowPackage</code>
	 * @param out
	 *            the <code>OutputStream</code>
	 * @throws IOException
	 *             if writing fails
	 */
	public void serialize(List packages, OutputStream out) throws IOException {

		// The tree is built in full before the writer exists, so a failing entry throws before any
		// byte reaches out.
		Document document = DocumentHelper.createDocument();
		document.addElement("PACKAGELIST");

		Element rootEle = document.getRootElement();
		// A null list fails here with NullPointerException, and an empty list yields a PACKAGELIST
		// element with no children.
		Iterator iter = packages.iterator();
		while (iter.hasNext()) {
			WorkflowPackage pkg = (WorkflowPackage)iter.next();
			writePackage(pkg, rootEle);
		}

		XMLWriter output = new XMLWriter(out);
		output.write(document);
		// Closing the writer also closes out.
		output.close();

	}

	private void writePackage(WorkflowPackage pkg, Element parent) {
		org.dom4j.Element pkgElement = Util.addElement(parent, "Package");
		Util.addElement(pkgElement, "PackageTID", pkg.getPkgTID(), "");
		Util.addElement(pkgElement, "PackageDID", pkg.getId(), "");
		Util.addElement(pkgElement, "PackageName", pkg.getName() == null ? "" : pkg
				.getName(), "");
		Util.addElement(pkgElement, "Owner", pkg.getOwner() == null ? "" : pkg
				.getOwner(), "");
		Util.addElement(pkgElement, "OwnerName", pkg.getOwner() == null ? "" : pkg
				.getOwnerName(), "");
		// The submit time is written in its toString form, or as an empty string when unset.
		String subTime = "";
		if (pkg.getSubmitTime() != null)
			subTime = pkg.getSubmitTime().toString();
		Util.addElement(pkgElement, "SubmitTime", subTime, "");
		Util.addElement(pkgElement, "SubmitId", pkg.getSubmitUserId(), "");
		Util.addElement(pkgElement, "SubmitName", pkg.getSubmitUserName(), "");

		String version = pkg.getRedefinableHeader().getVersion();
		if (version == null)
			version = "";
		Util.addElement(pkgElement, "PackageVersion", version, "");// 流程版本
		String author = pkg.getRedefinableHeader().getAuthor();
		if (author == null)
			author = "";
		Util.addElement(pkgElement, "Author", author, "");
		// The numeric status is mapped back through PublicationStatus.valueToType, and the element
		// text is that type's toString form.
		int type = pkg.getRedefinableHeader().getPublicationStatus().getValue();
		PublicationStatus status = PublicationStatus.valueToType(type);
		Util.addElement(pkgElement, "PackageStatus", status.toString(), "");

	}
}
