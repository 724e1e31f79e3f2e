/*
 * Reads the column mapping of a resource table from an XML file on the classpath and keeps it for
 * callers. The constructor does all the work: it opens the file with the current thread's context
 * class loader, parses it with a DOM parser that does not resolve external entities or DTDs, then
 * copies the table name, the enable flag and the COLNAME attribute of each known child of the
 * first RESOURCE element into fields. The getters read those fields without parsing again, so the
 * values are fixed once construction ends. A file without a RESOURCE element gives null from every
 * column getter and false from isFunctionTableEnable.
 */
package com.gallarel.engine.foundation.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ResourceTable{
	
	public ResourceTable(final String mappingFile){
		// load the mapping file with the class loader of the current thread
		InputStream is = load(mappingFile);
		// load returns null both when the resource is missing and when the lookup throws, so a bad
		// name fails here with the file name instead of failing inside the parser.
		if (is == null) {
			throw new IllegalArgumentException("mapping file not found on classpath: " + mappingFile);
		}

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = null;
		try {
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document doc = null;
		try {
			doc = db.parse(is);
		} catch (SAXException e) {
			// Parse and read failures are rethrown unchecked with the file name attached, so the
			// caller can see which mapping file stopped construction.
			throw new IllegalStateException("cannot parse mapping file " + mappingFile, e);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read mapping file " + mappingFile, e);
		} finally {
			// The stream is closed whether parsing succeeded or failed; a close failure is only
			// logged at debug level, so it never replaces the parse exception or discards the
			// parsed document.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					log.debug("cannot close mapping file " + mappingFile, e);
				}
			}
		}
		// item(0) returns null when the document has no RESOURCE element, and the check below
		// handles that case; any RESOURCE elements after the first are ignored.
		Element resourceEle = (Element)doc.getElementsByTagName("RESOURCE").item(0);
		
		log.debug( " start init resource schema mapping...");
 		
		if(resourceEle != null){
			// getAttribute returns an empty string, not null, for an absent attribute, so a
			// RESOURCE element without TABLE_NAME gives "" here.
			functionTableName = resourceEle.getAttribute("TABLE_NAME");
			functionTableEnable = resourceEle.getAttribute("IS_ENABLE");
			log.debug("resource table name is:"+functionTableName+", is enable is:"+functionTableEnable);
			// getElementsByTagName searches all descendants, not only direct children, and only
			// the first match is read; if there is no match, the field keeps its null value.
			NodeList functionIdEles = resourceEle.getElementsByTagName("RESOURCEID");
			if(functionIdEles != null && functionIdEles.getLength() > 0){
				Element functionIdEle = (Element)functionIdEles.item(0);
				functionIdColName = functionIdEle.getAttribute("COLNAME");
				log.debug("resource id colum name of resource table is:"+functionIdColName);
			}
			
			NodeList functionNameEles = resourceEle.getElementsByTagName("RESOURCENAME");
			if(functionNameEles != null && functionNameEles.getLength() > 0){
				Element functionNameEle = (Element)functionNameEles.item(0);
				functionNameColName = functionNameEle.getAttribute("COLNAME");
				log.debug("resource name colum name of resource table is:"+functionNameColName);
			}
			
			NodeList descEles = resourceEle.getElementsByTagName("RESOURCEDESC");
			if(descEles != null && descEles.getLength() > 0){
				Element descEle = (Element)descEles.item(0);
				functionDescColName = descEle.getAttribute("COLNAME");
				log.debug("resource description colum name of resource table is:"+functionDescColName);
			}
			
			NodeList typeEles = resourceEle.getElementsByTagName("RESOURCETYPE");
			if(typeEles != null && typeEles.getLength() > 0){
				Element typeEle = (Element)typeEles.item(0);
				functionTypeColName = typeEle.getAttribute("COLNAME");
				log.debug("resource type colum name of resource table is:"+functionTypeColName);
			}
			
			NodeList isCatalogEles = resourceEle.getElementsByTagName("ISCATALOG");
			if(isCatalogEles != null && isCatalogEles.getLength() > 0){
				Element isCatalogEle = (Element)isCatalogEles.item(0);
				isCatalogColName = isCatalogEle.getAttribute("COLNAME");
				log.debug("resource is catalog colum name of resource table is:"+isCatalogColName);
			}
			
			NodeList functionIndexEles = resourceEle.getElementsByTagName("RESOURCEINDEX");
			if(functionIndexEles != null && functionIndexEles.getLength() > 0){
				Element functionIndexEle = (Element)functionIndexEles.item(0);
				functionIndexColName = functionIndexEle.getAttribute("COLNAME");
				log.debug("resource index colum name of resource table is:"+functionIndexColName);
			}
			
			NodeList functionValueEles = resourceEle.getElementsByTagName("RESOURCEVALUE");
			if(functionValueEles != null && functionValueEles.getLength() > 0){
				Element functionValueEle = (Element)functionValueEles.item(0);
				functionValueColName = functionValueEle.getAttribute("COLNAME");
				log.debug("resource index colum name of resource value is:"+functionValueColName);
			}			
			
			NodeList functionParentIdEles = resourceEle.getElementsByTagName("PARENTID");
			if(functionParentIdEles != null && functionParentIdEles.getLength() > 0){
				Element functionParentIdEle = (Element)functionParentIdEles.item(0);
				functionParentIdColName = functionParentIdEle.getAttribute("COLNAME");
				// DEFAULTVALUE comes from the same PARENTID element, so both values are null when
				// that element is absent.
				functionParentIdDefault = functionParentIdEle.getAttribute("DEFAULTVALUE");
				log.debug("resource parent id colum name of resource table is:"+functionParentIdColName);
				log.debug("resource parent id default value of resource table is:"+functionParentIdDefault);
			}			
			
		}
		
	}
	
	public String getFunctionTableName(){
		return functionTableName;
	}
	
	public String getFunctionIdColName(){
		return functionIdColName;
	}
	
	public String getFunctionNameColName(){
		return functionNameColName;
	}
	
	public String getFunctionDescColName(){
		return functionDescColName;
	}
	
	public String getFunctionTypeColName(){
		return functionTypeColName;
	}
	
	public String getFunctionIndexColName(){
		return functionIndexColName;
	}
	
	public String getFunctionValueColName(){
		return functionValueColName;
	}	
	
	public String getIsCatalogColName(){
		return isCatalogColName;		
	}
	
	public boolean isFunctionTableEnable(){
		// The constant comes first, so a null flag gives false instead of throwing; "True" or
		// "true" gives true, while "yes" or "1" gives false.
		if("TRUE".equalsIgnoreCase(functionTableEnable))
			return true;
		else
			return false;
	}
	
	public String getFunctionParentIdColName(){
		return functionParentIdColName;
	}
	
	public String getFunctionParentIdDefault(){
		return functionParentIdDefault;
	}
	
	/**
	 * Returns the string mapped to the argument object, if any, otherwise returns null.
	 * @param name of the mapping to search
	 * @return the string mapped
	 */	
	public String getArg(final String name) {
		return (String) ormappingMap.get(name);
	}	
	
	/**
	 * Opens a resource using the context class loader of the current thread.
	 * @param mappingFile resource name of the mapping file
	 * @return InputStream of the mappingFile, or null if it can't be opened
	 */
	private InputStream load(final String mappingFile) {
		// Resources are resolved through the thread's context class loader, so the result depends
		// on which thread constructs the table.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		InputStream is = null;
		// Any exception, including a NullPointerException when the thread has no context class
		// loader, ends with null being returned, the same result as a missing resource.
		try {
			is = classLoader.getResourceAsStream(mappingFile);
		} catch (Exception e) {
		}
		
		return is;
	}

	/** HashMap to maintain the OR Mapping information. */
	private HashMap ormappingMap = new HashMap();	

	/**
	 * These fields are assigned only in the constructor; each is null until its element is found
	 * and "" when that element lacks the attribute.
	 */
	private String functionIdColName;
	private String functionNameColName;
	private String functionDescColName;
	private String functionParentIdColName;
	private String functionParentIdDefault;
	
	private String functionTypeColName;
	private String functionIndexColName;
	private String functionValueColName;
	
	private String isCatalogColName;
	private String functionTableEnable;
	private String functionTableName;

	/** This variable is used to define the object of system log. */
	private static final Log log = 
		LogFactory.getLog("MatrixLogic");
    
}
