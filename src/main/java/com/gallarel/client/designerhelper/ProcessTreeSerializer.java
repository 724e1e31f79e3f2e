/*
 * Lists a catalog's sub-catalogs and process templates as one flat XML document under a Processes
 * root, with each entry written as a Process element and told apart by its attributes. Catalog
 * entries come first, each marked with ValueType catalog, and templates follow, carrying TID and
 * DID attributes instead. The document is built in memory and written to out only at the end.
 */
package com.gallarel.client.designerhelper;

import com.gallarel.api.template.process.ProcessTemplate;
import com.gallarel.engine.foundation.domain.ProcessCatalog;
import com.gallarel.template.storage.xml.Util;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class ProcessTreeSerializer extends OutputDataProcessor {
	private static final Log log = LogFactory.getLog("MatrixLogic");

	public void serializeSubCatalogAndProcesss(List subcatalogInfos,
			List subProcessInfos, OutputStream out) {
		// Every exception, including I/O errors, is logged and rethrown as a RuntimeException,
		// and out may be left partly written.
		try {

			log.debug("Serialize organization been called..");
			Document document = DocumentHelper.createDocument();
			document
					.addElement("Processes");
			Element orgModelEle = document.getRootElement();

			// subcatalogInfos must be non-null, unlike subProcessInfos, which may be null or
			// empty.
			Iterator iter = subcatalogInfos.iterator();

			while (iter.hasNext()) {
				ProcessCatalog pc = (ProcessCatalog) iter.next();
				Element catalogEle = Util.addElement(orgModelEle,
						"Process");
				Util.setAttribute(catalogEle, "Id",
						pc.getId());
				Util.setAttribute(catalogEle,
						"Name", pc.getName());
				Util.setAttribute(catalogEle, "ValueType", "catalog");
			}
			if (subProcessInfos != null && subProcessInfos.size() > 0) {
				Iterator processIter = subProcessInfos.iterator();
				while(processIter.hasNext()){
					ProcessTemplate process = (ProcessTemplate)processIter.next();
					Element processEle = Util.addElement(orgModelEle, "Process");
					Util.setAttribute(processEle, "Id", process.getId());
					Util.setAttribute(processEle, "Name", process.getName());
					Util.setAttribute(processEle, "TID", process.getPTID());
					// DID takes the same getId value as Id, so for template entries the two
					// attributes are always equal.
					Util.setAttribute(processEle, "DID", process.getId());					
				}
			}
			
			XMLWriter output = new XMLWriter(out);
			output.write(document);
			output.close();

			log.debug("Serialize organization end..................");

		} catch (Exception ee) {
			log.error(ee);
			if(log.isDebugEnabled()) {
				ee.printStackTrace();
			}
			throw new RuntimeException(ee);
		}
	}

}
