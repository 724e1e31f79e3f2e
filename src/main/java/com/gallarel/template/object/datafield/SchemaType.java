package com.gallarel.template.object.datafield;

import com.gallarel.engine.proxy.Log;
import com.gallarel.template.storage.xml.Util;
import com.gallarel.template.storage.xml.XPDLXMLException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Represents the XSD <Schema> type. Contains a list of SchemaElement
 * objects.
 *
 */
public final class SchemaType implements Type, Serializable {
	public String getSchemaName() {
		return schemaName;
	}

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
	 *
	 * @param name
	 *            the name of the schema element desired
	 * @return the schema element with the given name or null if not found
	 */
	public SchemaElement getSchemaElementByName(String name) {
		// Returns the first element whose name equals the argument exactly. Requires
		// schemaElements to be non-null.
		SchemaElement schema;
		Iterator iter = schemaElements.iterator();
		while (iter.hasNext()) {
			schema = (SchemaElement) iter.next();
			if (schema.getName().equals(name))
				return schema;
		}
		return null;
	}

	/**
	 * @return List of XSD elements, may be null
	 */
	public List getSchemaElements() {
		return schemaElements;
	}

	public String getDescription() {
		return schemaDesc;
	}

	public void setDescription(String description) {
	    this.schemaDesc = description;
    }
/**
 * Set the multiple schema elements' basic properties into schema type.
 * Elements that fail to load are logged and skipped.
 * @param element element containing the XMLSchema element
 * @return a new SchemaType holding the parsed name, description and elements
 */
	public SchemaType setFields(Element element) {
		// Failures while reaching the Sequence are not caught here and propagate to the caller.
		// Also overwrites this instance's name and description.
		Element schemaUrl = Util.child(element, "XMLSchema");
		Element nameElement = Util.child(schemaUrl, "Element");
		schemaName = nameElement.attributeValue("Name");
		schemaDesc = nameElement.attributeValue("Description");
		Element complexType = Util.child(nameElement, "ComplexType");
		Element sequence = Util.child(complexType, "Sequence");

		// Each element is parsed on its own. Any failure is logged and that element is skipped: a
		// missing Name or Kind, an unknown Kind, or a non-numeric ArraySize.
		Iterator iter = sequence.elements("Element").iterator();
		while (iter.hasNext()) {
			try {
				Element schemaElement = (Element) iter.next();
				String name = schemaElement.attributeValue("Name");
				String kindStr = schemaElement.attributeValue("Kind");
				if (name == null || "".equals(name.trim()) || kindStr == null || "".equals(kindStr.trim())) {
					log.error("Error loading Schema Type Declaration");
					throw new XPDLXMLException("Error loading Schema Type Declaration");
				}

				String description = schemaElement.attributeValue("Description");
				String lengthStr = schemaElement.attributeValue("ArraySize");
				int length = 0;// default 0 for not array
				if (lengthStr != null && lengthStr.trim().length() != 0)
					length = new Integer(lengthStr).intValue();
				DataType kind = DataType.stringToType(kindStr);
                SchemaElement field = null;
				// An unknown Kind gives null here, so getValue throws and the catch below skips
				// the element.
				if (DataType.stringToType(kindStr).getValue() == DataType.BASIC_TYPE) { //kind="BasicType"
					String typeStr = schemaElement.attributeValue("BasicType");
					BasicType type = BasicType.stringToType(typeStr);
					field = new SchemaElement(name, kind, type, description,length);
				}
				if (DataType.stringToType(kindStr).getValue() == DataType.DECLARE_TYPE) {//kind="DeclaredType"
					String declareId = schemaElement.attributeValue("Id");
					field = new SchemaElement(name, kind, declareId, description,length);
				}
				// field is never null here, because stringToType only returns BASIC, DECLARE or
				// null.
				this.schemaElements.add(field);
			} catch (Throwable t) {
				log.error("Error loading external package");
			}
		}
		// Elements are appended to this instance's own list, so repeated calls accumulate. The
		// returned object shares that same list.
		SchemaType schemaType = new SchemaType();
		schemaType.setSchemaName(schemaName);
		schemaType.setDescription(schemaDesc);
		schemaType.setSchemaElements(schemaElements);
		return schemaType;
	}

	/**
	 * @param schemaElements
	 *            List of XSD elements, may be null
	 */
	public void setSchemaElements(List schemaElements) {
		this.schemaElements = schemaElements;
	}

	private List schemaElements = new ArrayList();

	private String schemaName;

	private String schemaDesc;

	private Log log = new Log();

}
