/*
 * Models a record as a HashMap from member name to DataElement, where each element carries a type
 * code and a value. Members are created by the setInitial methods, which put elements without any
 * check. The typed set methods replace only members that already exist and mark the new element as
 * modified. Typed getters check the stored type code but swallow every failure and return a
 * default such as false, 0 or null. getAsActualType and setAsActualType pick their path from the
 * stored type code, and clone copies the map shallowly.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.MFException;
import com.gallarel.api.data.BasicDataType;
import com.gallarel.engine.foundation.MFFoundationException;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 将数据库的一行数据看成是一个容器，一行里面的一列为一个容器的成员变量，memberElement为HashMap，
 * KEY是该容器的表列的名字，VALUE是该列中存放的数据，由DataElement表示。
 * 
 */
public class DataStruct implements Serializable {
	private static final Log log = LogFactory.getLog("MatrixLogic");

	private String structId;

	private String name;

	/**
	 * Protected so subclasses can reach the map directly. Every value must be a DataElement,
	 * because the lookups cast to it.
	 */
	protected HashMap memberElements = new HashMap();

	private ExAttributesVO exAttributes = new ExAttributesVO();

	boolean isExAttributesChanged;

	/**
	 * Returns the live map, not a copy; puts through it skip the existence check and the modified
	 * flag.
	 */
	public HashMap getMemberElement() {
		return memberElements;
	}

	/**
	 * Builds a new list in the HashMap's unspecified iteration order, casting each key to String.
	 */
	public List getMemberNames() {
		List names = new ArrayList();
		Iterator ite = memberElements.keySet().iterator();
		while (ite.hasNext()) {
			names.add((String) ite.next());
		}
		return names;
	}

	public int getMemberSize() {
		return memberElements.size();
	}

	/**
	 * Replaces the map wholesale; clone uses this to give the copy its own map.
	 */
	public void setMemberElement(HashMap map) {
		this.memberElements = map;
	}

	/**
	 * The value must be a DataElement. Its type and value go into a new element, so the source
	 * element's modified state is not carried over.
	 */
	public void setInitialMember(String key, Object value)
			throws MFFoundationException {
		DataElement ele = (DataElement) value;
		int type = ele.getType();
		setInitial(type, key, ele.getValue());
	}

	/**
	 * Reuses the member's existing type code and does not convert the value. For example, passing
	 * an Integer for a double member stores an Integer tagged as double; getDouble's cast then
	 * fails and it returns 0.
	 */
	public void setAsActualType(String key, Object value)
			throws MFFoundationException {
		int type = getDataType(key);

		set(type, key, value);
	}

	/**
	 * Boxes the typed getter's result according to the stored type code; a code matching no case
	 * yields null.
	 */
	public Object getAsActualType(String key) throws MFFoundationException {
		int type = getDataType(key);
		Object value = null;
		// type codes: 1 string, 2 double, 3 int, 4 long, 5 date, 6 boolean
		switch (type) {
		case BasicDataType._STRING_TYPE:
			value = this.getString(key);
			break;
		case BasicDataType._DOUBLE_TYPE:
			value = new Double(this.getDouble(key));
			break;
		case BasicDataType._INT_TYPE:
			value = new Integer(this.getInt(key));
			break;
		case BasicDataType._LONG_TYPE:
			value = new Long(this.getLong(key));
			break;
		case BasicDataType._DATETIME_TYPE:
			value = this.getDate(key);
			break;
		case BasicDataType._BOOLEAN_TYPE:
			value = new Boolean(this.getBoolean(key));
			break;
		}
		return value;
	}

	public void setBoolean(String key, boolean value)
			throws MFFoundationException {
		set(BasicDataType._BOOLEAN_TYPE, key, (value ? Boolean.TRUE
				: Boolean.FALSE));
	}

	/**
	 * A missing key, a wrong type code or a null value are all caught and reported as false, so
	 * callers cannot tell an absent member from a false one.
	 */
	public boolean getBoolean(String key) {
		try {
			return ((Boolean) get(BasicDataType._BOOLEAN_TYPE, key))
					.booleanValue();
		} catch (Exception e) {
		}
		return false;
	}

	public void setDate(String key, Timestamp value)
			throws MFFoundationException {
		set(BasicDataType._DATETIME_TYPE, key, value);
	}

	/**
	 * Returns null both on failure and for a stored null date.
	 */
	public Timestamp getDate(String key) {
		try {
			return (Timestamp) get(BasicDataType._DATETIME_TYPE, key);
		} catch (Exception e) {
		}
		return null;
	}

	public void setDouble(String key, double value)
			throws MFFoundationException {
		set(BasicDataType._DOUBLE_TYPE, key, new Double(value));
	}

	/**
	 * Like the int and long getters below, it returns zero on any failure, indistinguishable from
	 * a stored zero.
	 */
	public double getDouble(String key) {
		try {
			return ((Double) get(BasicDataType._DOUBLE_TYPE, key))
					.doubleValue();
		} catch (Exception e) {
		}
		return 0d;
	}

	public void setInt(String key, int value) throws MFFoundationException {
		set(BasicDataType._INT_TYPE, key, new Integer(value));
	}

	public int getInt(String key) {
		try {
			return ((Integer) get(BasicDataType._INT_TYPE, key))
					.intValue();
		} catch (Exception e) {
		}
		return 0;
	}

	public void setLong(String key, long value) throws MFFoundationException {
		set(BasicDataType._LONG_TYPE, key, new Long(value));
	}

	public long getLong(String key) {
		try {
			return ((Long) get(BasicDataType._LONG_TYPE, key)).longValue();
		} catch (Exception e) {
		}
		return 0L;
	}

	public void setString(String key, String value)
			throws MFFoundationException {
		set(BasicDataType._STRING_TYPE, key, value);
	}

	/**
	 * Returns null both on failure and for a stored null string.
	 */
	public String getString(String key) {
		try {
			return (String) get(BasicDataType._STRING_TYPE, key);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * The setInitial methods add or overwrite a member of any type without an existence check and
	 * without setting the modified flag.
	 */
	public void setInitialBoolean(String key, boolean value)
			throws MFFoundationException {
		setInitial(BasicDataType._BOOLEAN_TYPE, key,
				(value ? Boolean.TRUE : Boolean.FALSE));
	}

	public void setInitialDate(String key, Timestamp value)
			throws MFFoundationException {
		setInitial(BasicDataType._DATETIME_TYPE, key, value);
	}

	public void setInitialDouble(String key, double value)
			throws MFFoundationException {
		setInitial(BasicDataType._DOUBLE_TYPE, key, new Double(value));
	}

	public void setInitialInt(String key, int value)
			throws MFFoundationException {
		setInitial(BasicDataType._INT_TYPE, key, new Integer(value));
	}

	public void setInitialLong(String key, long value)
			throws MFFoundationException {
		setInitial(BasicDataType._LONG_TYPE, key, new Long(value));
	}

	public void setInitialString(String key, String value)
			throws MFFoundationException {
		setInitial(BasicDataType._STRING_TYPE, key, value);
	}

	/**
	 * Rejects keys that setInitial never created. The existing element is replaced rather than
	 * mutated, so a clone that shares the old element keeps its old value.
	 */
	private void set(int type, String key, Object value)
			throws MFFoundationException {
		if (memberElements.get(key) == null) {
			log.fatal("no such member variable, key is:" + key);

			throw new MFFoundationException(
					"no such member variable, key is:"
							+ key);
		}
		DataElement ele = new DataElement(type, value);

		// Only this path calls setModifiedFlag; elements put by setInitial never receive it.
		ele.setModifiedFlag(1);

		memberElements.put(key, ele);
	}

	private void setInitial(int type, String key, Object value)
			throws MFFoundationException {
		DataElement ele = new DataElement(type, value);
		memberElements.put(key, ele);
	}

	/**
	 * Public counterpart of getDataType, with the same lookup, logging and exception.
	 */
	public int getType(String key) throws MFException {
		if (memberElements.get(key) == null) {
			log.error(
					"item '" + key + "' "
							+ "not explicitly specified in instance variables.");
			throw new MFFoundationException(
					"item '" + key + "' "
							+ "not explicitly specified in instance variables.");
		}
		DataElement ele = (DataElement) memberElements.get(key);
		return ele.getType();
	}

	private int getDataType(String key) throws MFFoundationException {
		if (memberElements.get(key) == null) {
			log.error(
					"item '" + key + "' "
							+ "not explicitly specified in instance variables.");
			throw new MFFoundationException(
					"item '" + key + "' "
							+ "not explicitly specified in instance variables.");
		}
		DataElement ele = (DataElement) memberElements.get(key);
		return ele.getType();
	}

	/**
	 * Checks presence, then that the stored type code equals the requested one. The value is
	 * returned uncast, so the typed getters' own casts can still fail.
	 */
	protected Object get(int type, String key) throws MFFoundationException {
		DataElement ele = (DataElement) memberElements.get(key);

		if (ele == null) {
			throw new MFFoundationException(
					"item '" + key + "' "
							+ "not explicitly specified in instance variables.");
		}

		if (ele.getType() != type) {
			throw new MFFoundationException("type is in valiate");
		}

		return ele.getValue();
	}

	/**
	 * Unlike the other lookups, this one has no presence check, so key must name an existing
	 * member.
	 */
	public boolean isElementChanged(String key) throws MFException {
		DataElement ele = (DataElement) memberElements.get(key);
		return ele.isModified();
	}

	/**
	 * @return Returns the structId.
	 */
	public String getStructId() {
		return structId;
	}

	/**
	 * @param structId
	 *            The structId to set.
	 */
	public void setStructId(String structId) {
		this.structId = structId;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Writes each member as " [ name:element ] ", using DataElement's toString, in the map's
	 * unspecified order.
	 */
	public String toString() {
		List names = new ArrayList();
		StringBuffer str = new StringBuffer();
		Iterator ite = this.memberElements.keySet().iterator();
		String name;
		while (ite.hasNext()) {
			name = (String) ite.next();
			str.append(" [ ");
			str.append(name);
			str.append(":");
			str.append(((DataElement) this.memberElements.get(name)).toString());
			str.append(" ] ");
		}
		return str.toString();
	}

	/**
	 * Writes the raw value instead of the element, for example "[age= 5] " for a member age
	 * holding 5.
	 */
	public String toAudit() {
		List names = new ArrayList();
		StringBuffer str = new StringBuffer();
		Iterator ite = this.memberElements.keySet().iterator();
		String name;
		while (ite.hasNext()) {
			name = (String) ite.next();
			str.append("[");
			str.append(name);
			str.append("= ");
			str.append(((DataElement) this.memberElements.get(name)).getValue());
			str.append("] ");
		}
		return str.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		// Always builds a plain DataStruct, which is why subclasses override clone. The map copy
		// is shallow, so both objects share elements until set replaces one of them.
		DataStruct cloneOne = new DataStruct();
		cloneOne.setName(this.name);
		cloneOne.setStructId(this.structId);
		HashMap cloneMemberElement = (HashMap) this.memberElements.clone();
		cloneOne.setMemberElement(cloneMemberElement);

		return cloneOne;
	}
}
