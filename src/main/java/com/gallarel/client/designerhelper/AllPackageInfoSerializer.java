/*
 * Writes a list of package summaries to a stream as one PackageList XML document, in the shape the
 * class comment shows. serialize builds the root and passes each package to writePkgKeyInfo. That
 * method adds the package's four fields and a Processes element, then passes each process to
 * writeProcessKeyInfo. Output starts only after the whole tree is built.
 */
package com.gallarel.client.designerhelper;

import com.gallarel.template.object.PkgKeyInfo;
import com.gallarel.template.object.process.ProcessKeyInfo;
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
 * <PackageList>
 *   <Package>
 *     <PackageName>PackageName</PackageName>
 *     <SubmitTime>SubmitTime</SubmitTime>
 *	   <PackageVersion>PackageVersion</PackageVersion>
 *     <Author>Author</Author>
 *     <Processes>
 *       <Process>
 *         <ProcessName><ProcessName/>
 *         <ProcessTid></ProcessTid>
 *       </Process>
 *     </Processes>
 *   </Package>
 * </PackageList>
 */
public class AllPackageInfoSerializer implements OrganizationConstants {
	
	/**
	 * @param pkgs
	 * a list of PkgKeyInfo
	 * @param out
	 * @throws IOException
	 */
	public void serialize(List pkgs,OutputStream out) throws IOException {
		// pkgs is iterated with no null check, so the caller must pass a list; an empty list
		// yields a bare PackageList root. Each element must be a PkgKeyInfo, or the cast throws
		// ClassCastException.
		Document document = DocumentHelper.createDocument();
		document.addElement(PACKAGELIST);
		Element rootEle = document.getRootElement();
		
		Iterator iter = pkgs.iterator();
		while (iter.hasNext()) {
			PkgKeyInfo pkgKeyInfo = (PkgKeyInfo) iter.next();
			writePkgKeyInfo(pkgKeyInfo, rootEle);
		}
		
		// Closing the XMLWriter also closes the writer it wraps around out, so out cannot take
		// further writes.
		XMLWriter output = new XMLWriter(out);
		output.write(document);
		output.close();
	}
	
	private void writePkgKeyInfo(PkgKeyInfo pkg, Element parent) {
		Element packageEle = Util.addElement(parent, PACKAGE);
		
		Util.addElement(packageEle, PACKAGENAME, pkg.getPkgName(), "");
		// A missing submit time, version or author becomes empty text instead of reaching Util as
		// null, while the package name is passed as it is.
		String time = "";
		if(pkg.getSubmitTime()!=null){
			time = pkg.getSubmitTime().toString();
		}
		Util.addElement(packageEle, SUBMITTIME, time, "");
		Util.addElement(packageEle, PACKAGEVERSION,
				pkg.getVersion() == null ? "" : pkg.getVersion(), "");
		Util.addElement(packageEle, AUTHOR,
				pkg.getAuthor() == null ? "" : pkg.getAuthor(), "");
		
		// The process list must be non-null, and an empty one still writes an empty Processes
		// element.
		List processKeyInfos = pkg.getProcessKeyInfos();
		Element processesEle = Util.addElement(packageEle, PROCESSES);
		Iterator iter = processKeyInfos.iterator();
		while (iter.hasNext()) {
			ProcessKeyInfo processKeyInfo = (ProcessKeyInfo) iter.next();
			writeProcessKeyInfo(processKeyInfo, processesEle);
		}
	}

	private void writeProcessKeyInfo(ProcessKeyInfo processKeyInfo,
			Element parent) {
		Element processEle = Util.addElement(parent, PROCESS);
		Util.addElement(processEle, PROCESSNAME, processKeyInfo.getProcessName(), "");
		Util.addElement(processEle,PROCESSTID, processKeyInfo.getProcessTid(), "");
	}
}
