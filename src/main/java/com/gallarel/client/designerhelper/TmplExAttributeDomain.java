/*
 * For one process definition id, pulls the matching settings out of the classpath resource
 * ProcessTmplExAttibute.xml and writes them to a stream as a new Project document. serialize
 * parses the resource, copies its Common element and the first Process element whose Id attribute
 * equals pdid into the new root, and writes the result. getInstance hands out a shared instance,
 * created along with a parsed copy of the resource held in a static field.
 */
package com.gallarel.client.designerhelper;

import com.gallarel.template.storage.xml.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class TmplExAttributeDomain extends OutputDataProcessor {

	private final static Log log = LogFactory.getLog("MatrixLogic");
	private static TmplExAttributeDomain tmplAttribute;
	private static Document attributeDocument = null;

	private TmplExAttributeDomain() {
	}

	public static TmplExAttributeDomain getInstance() {
		// While the resource can't be loaded, attributeDocument stays null, so each call creates a
		// new instance and tries again.
		if (attributeDocument == null) {
			tmplAttribute = new TmplExAttributeDomain();
			attributeDocument = initTmplExAttribute();
		}
		return tmplAttribute;
	}

	public void serialize(String pdid, OutputStream out) throws IOException,
			DocumentException {
		try {
			log.debug("Serialize tmplExAttribute been called..");

			// The resource is parsed again on every call, and if it can't be loaded serialize
			// returns without writing anything to out.
			Document attributeDocument = initTmplExAttribute();
			if (attributeDocument == null)
				return;
			Document newDocument = DocumentHelper.createDocument();
			Element newRootElement = newDocument.addElement("Project");
			if (attributeDocument != null) {
				org.dom4j.Element projectEle = attributeDocument.getRootElement();
				Element commonEle = Util.child(projectEle, "Common");
				newRootElement.add(commonEle.createCopy());
				List processEles = Util.children(projectEle, "Process");
				if (processEles != null && processEles.size() > 0) {
					Iterator it = processEles.iterator();
					// only the first process with a matching id is copied
					while (it.hasNext()) {
						Element processEle = (Element)it.next();
						if (pdid.equals(processEle.attributeValue("Id"))) {
							newRootElement.add(processEle.createCopy());
							break;
						}
					}
				}
			}
			XMLWriter output = new XMLWriter(out);
			String outText = null;
			output.write(outText);
			output.write(newDocument);
			output.close();

			log.debug("Serialize tmplExAttribute end..");

		} catch (Exception ee) {
			ee.printStackTrace();
			log.error(ee);
			if(log.isDebugEnabled()) {
				ee.printStackTrace();
			}
			// IOExceptions pass through unchanged, and any other exception is wrapped in an
			// IOException that keeps it as the cause.
			if (ee instanceof IOException)
				throw (IOException) ee;
			throw (IOException) new IOException(ee.toString()).initCause(ee);
		}

	}

	private static Document initTmplExAttribute() {
		Document attributeDocument = null;
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			InputStream in = classLoader.getResourceAsStream("ProcessTmplExAttibute.xml");
			try {
				SAXReader saxReader = new SAXReader();
				attributeDocument = saxReader.read(in);
			} finally {
				if (in != null)
					in.close();
			}
		} catch (Exception e) {
		}
		// The result is null whenever the resource fails to load or parse, since the catch above
		// discards the exception.
		return attributeDocument;
	}
}
