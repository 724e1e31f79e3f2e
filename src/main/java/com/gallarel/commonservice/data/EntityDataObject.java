/*
 * Holds one entity record as a HashMap from property name to value, with the entity name stored
 * under TYPE_KEY. That lets DataService hand the map itself to Hibernate's dynamic-map save,
 * update and delete, and wrap each loaded map that has the key. The name-based getters convert
 * whatever value is stored when it is read, so text or numbers from a form can be read as a
 * primitive, decimal or date. Setters store values unchanged; DataService.coerce converts them to
 * the mapped types before a write. Property-based methods delegate by name, while index-based
 * access, type lookup, sequences and child creation throw UnsupportedOperationException.
 */
package com.gallarel.commonservice.data;

import commonj.sdo.ChangeSummary;
import commonj.sdo.DataGraph;
import commonj.sdo.DataObject;
import commonj.sdo.Property;
import commonj.sdo.Sequence;
import commonj.sdo.Type;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A record of a mapped entity as the callers see it: the property values by name, kept in a map
 * that Hibernate's dynamic-map entity mode saves and loads as it is. The entity name is kept under
 * Hibernate's type key, so the record names its own mapping. Values are read in the type asked for;
 * the records carry no SDO type metadata, so the access by index or Property is not available.
 */
public class EntityDataObject extends HashMap<String, Object> implements DataObject {

	private static final long serialVersionUID = 1L;

	/** the key under which Hibernate's dynamic-map mode keeps the entity name */
	public static final String TYPE_KEY = "$type$";

	/**
	 * Starts a record holding only the entity name until properties are set; DataService.record
	 * rejects a record whose name is null.
	 */
	public EntityDataObject(String entityName) {
		put(TYPE_KEY, entityName);
	}

	/**
	 * Copies the given entries, as DataService.out does with each map Hibernate returns; the
	 * entity name comes from the map's TYPE_KEY entry, so a map without it yields a null
	 * getEntityName.
	 */
	public EntityDataObject(Map<String, Object> values) {
		super(values);
	}

	/**
	 * The name shares the key space with the properties, so setting a property named TYPE_KEY
	 * changes the entity the record names.
	 */
	public String getEntityName() {
		return (String) super.get(TYPE_KEY);
	}

	/**
	 * Overload of HashMap.get(Object) that DataObject requires; the name-based readers below go
	 * through it.
	 */
	public Object get(String name) {
		return super.get(name);
	}

	public void set(String name, Object value) {
		put(name, value);
	}

	/**
	 * True for any stored key, even one set to null; unset removes the key so it no longer counts.
	 */
	public boolean isSet(String name) {
		return containsKey(name);
	}

	public void unset(String name) {
		remove(name);
	}

	/**
	 * Accepts a Boolean, a Number whose int value is nonzero, or trimmed text equal to true in any
	 * case or to 1; anything else, null included, is false. A Double 0.5 truncates to int 0 and
	 * gives false, and the text yes gives false.
	 */
	public boolean getBoolean(String name) {
		Object v = get(name);
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		return v != null && ("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
	}

	/**
	 * Common source of the numeric getters: null and blank text give 0, a Boolean gives 1 or 0, a
	 * Date gives its epoch milliseconds, and other text is parsed as BigDecimal, which throws
	 * NumberFormatException on non-numeric text. Callers then narrow, so text 12.7 read by getInt
	 * gives 12 and 300 read by getByte wraps to 44.
	 */
	private Number number(String name) {
		Object v = get(name);
		if (v == null) {
			return Integer.valueOf(0);
		}
		if (v instanceof Number) {
			return (Number) v;
		}
		if (v instanceof Boolean) {
			return Integer.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
		}
		if (v instanceof Date) {
			return Long.valueOf(((Date) v).getTime());
		}
		String s = v.toString().trim();
		return s.length() == 0 ? Integer.valueOf(0) : new BigDecimal(s);
	}

	public byte getByte(String name) {
		return number(name).byteValue();
	}

	/**
	 * Returns the first character of the value's text, so Integer 42 gives '4'; null or empty text
	 * gives char 0.
	 */
	public char getChar(String name) {
		Object v = get(name);
		return v == null || v.toString().length() == 0 ? 0 : v.toString().charAt(0);
	}

	public double getDouble(String name) {
		return number(name).doubleValue();
	}

	public float getFloat(String name) {
		return number(name).floatValue();
	}

	public int getInt(String name) {
		return number(name).intValue();
	}

	public long getLong(String name) {
		return number(name).longValue();
	}

	public short getShort(String name) {
		return number(name).shortValue();
	}

	/**
	 * A byte array is returned as stored; any other value is encoded from its text in the platform
	 * default charset.
	 */
	public byte[] getBytes(String name) {
		Object v = get(name);
		return v == null ? null : v instanceof byte[] ? (byte[]) v : v.toString().getBytes();
	}

	/**
	 * Other values go through number and its text, so Double 0.1 becomes BigDecimal 0.1 and blank
	 * text becomes 0; only an absent or null value gives null.
	 */
	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(number(name).toString());
	}

	/**
	 * Truncates toward zero through getBigDecimal, so 12.7 gives 12 and -12.7 gives -12.
	 */
	public BigInteger getBigInteger(String name) {
		Object v = get(name);
		return v == null ? null : getBigDecimal(name).toBigInteger();
	}

	/**
	 * A plain cast: null gives null, and a value of another type throws ClassCastException.
	 */
	public DataObject getDataObject(String name) {
		return (DataObject) get(name);
	}

	/**
	 * A Number is taken as epoch milliseconds; text must be in JDBC timestamp escape form
	 * (yyyy-mm-dd hh:mm:ss with an optional fraction), or Timestamp.valueOf throws
	 * IllegalArgumentException.
	 */
	public Date getDate(String name) {
		Object v = get(name);
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		return java.sql.Timestamp.valueOf(v.toString().trim());
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	/**
	 * A plain cast like getDataObject, with no conversion.
	 */
	public List getList(String name) {
		return (List) get(name);
	}

	public Sequence getSequence(String name) {
		throw noMetadata();
	}

	/**
	 * The setters box primitives and store the value as given, null included.
	 */
	public void setBoolean(String name, boolean value) {
		put(name, Boolean.valueOf(value));
	}

	public void setByte(String name, byte value) {
		put(name, Byte.valueOf(value));
	}

	public void setChar(String name, char value) {
		put(name, Character.valueOf(value));
	}

	public void setDouble(String name, double value) {
		put(name, Double.valueOf(value));
	}

	public void setFloat(String name, float value) {
		put(name, Float.valueOf(value));
	}

	public void setInt(String name, int value) {
		put(name, Integer.valueOf(value));
	}

	public void setLong(String name, long value) {
		put(name, Long.valueOf(value));
	}

	public void setShort(String name, short value) {
		put(name, Short.valueOf(value));
	}

	public void setBytes(String name, byte[] value) {
		put(name, value);
	}

	public void setBigDecimal(String name, BigDecimal value) {
		put(name, value);
	}

	public void setBigInteger(String name, BigInteger value) {
		put(name, value);
	}

	public void setDataObject(String name, DataObject value) {
		put(name, value);
	}

	public void setDate(String name, Date value) {
		put(name, value);
	}

	public void setString(String name, String value) {
		put(name, value);
	}

	public void setList(String name, List value) {
		put(name, value);
	}

	/**
	 * Shared by the methods that need SDO type metadata, which these records do not carry.
	 */
	private UnsupportedOperationException noMetadata() {
		return new UnsupportedOperationException("entity records carry no SDO type metadata: use the property names");
	}

	public Object get(int index) { throw noMetadata(); }
	public void set(int index, Object value) { throw noMetadata(); }
	public boolean isSet(int index) { throw noMetadata(); }
	public void unset(int index) { throw noMetadata(); }
	public boolean getBoolean(int index) { throw noMetadata(); }
	public byte getByte(int index) { throw noMetadata(); }
	public char getChar(int index) { throw noMetadata(); }
	public double getDouble(int index) { throw noMetadata(); }
	public float getFloat(int index) { throw noMetadata(); }
	public int getInt(int index) { throw noMetadata(); }
	public long getLong(int index) { throw noMetadata(); }
	public short getShort(int index) { throw noMetadata(); }
	public byte[] getBytes(int index) { throw noMetadata(); }
	public BigDecimal getBigDecimal(int index) { throw noMetadata(); }
	public BigInteger getBigInteger(int index) { throw noMetadata(); }
	public DataObject getDataObject(int index) { throw noMetadata(); }
	public Date getDate(int index) { throw noMetadata(); }
	public String getString(int index) { throw noMetadata(); }
	public List getList(int index) { throw noMetadata(); }
	public Sequence getSequence(int index) { throw noMetadata(); }
	public void setBoolean(int index, boolean value) { throw noMetadata(); }
	public void setByte(int index, byte value) { throw noMetadata(); }
	public void setChar(int index, char value) { throw noMetadata(); }
	public void setDouble(int index, double value) { throw noMetadata(); }
	public void setFloat(int index, float value) { throw noMetadata(); }
	public void setInt(int index, int value) { throw noMetadata(); }
	public void setLong(int index, long value) { throw noMetadata(); }
	public void setShort(int index, short value) { throw noMetadata(); }
	public void setBytes(int index, byte[] value) { throw noMetadata(); }
	public void setBigDecimal(int index, BigDecimal value) { throw noMetadata(); }
	public void setBigInteger(int index, BigInteger value) { throw noMetadata(); }
	public void setDataObject(int index, DataObject value) { throw noMetadata(); }
	public void setDate(int index, Date value) { throw noMetadata(); }
	public void setString(int index, String value) { throw noMetadata(); }
	public void setList(int index, List value) { throw noMetadata(); }

	/**
	 * Property-based access uses only the property's name, then behaves like the name-based
	 * method.
	 */
	public Object get(Property p) { return get(p.getName()); }
	public void set(Property p, Object value) { set(p.getName(), value); }
	public boolean isSet(Property p) { return isSet(p.getName()); }
	public void unset(Property p) { unset(p.getName()); }
	public boolean getBoolean(Property p) { return getBoolean(p.getName()); }
	public byte getByte(Property p) { return getByte(p.getName()); }
	public char getChar(Property p) { return getChar(p.getName()); }
	public double getDouble(Property p) { return getDouble(p.getName()); }
	public float getFloat(Property p) { return getFloat(p.getName()); }
	public int getInt(Property p) { return getInt(p.getName()); }
	public long getLong(Property p) { return getLong(p.getName()); }
	public short getShort(Property p) { return getShort(p.getName()); }
	public byte[] getBytes(Property p) { return getBytes(p.getName()); }
	public BigDecimal getBigDecimal(Property p) { return getBigDecimal(p.getName()); }
	public BigInteger getBigInteger(Property p) { return getBigInteger(p.getName()); }
	public DataObject getDataObject(Property p) { return getDataObject(p.getName()); }
	public Date getDate(Property p) { return getDate(p.getName()); }
	public String getString(Property p) { return getString(p.getName()); }
	public List getList(Property p) { return getList(p.getName()); }
	public Sequence getSequence(Property p) { throw noMetadata(); }
	public void setBoolean(Property p, boolean value) { setBoolean(p.getName(), value); }
	public void setByte(Property p, byte value) { setByte(p.getName(), value); }
	public void setChar(Property p, char value) { setChar(p.getName(), value); }
	public void setDouble(Property p, double value) { setDouble(p.getName(), value); }
	public void setFloat(Property p, float value) { setFloat(p.getName(), value); }
	public void setInt(Property p, int value) { setInt(p.getName(), value); }
	public void setLong(Property p, long value) { setLong(p.getName(), value); }
	public void setShort(Property p, short value) { setShort(p.getName(), value); }
	public void setBytes(Property p, byte[] value) { setBytes(p.getName(), value); }
	public void setBigDecimal(Property p, BigDecimal value) { setBigDecimal(p.getName(), value); }
	public void setBigInteger(Property p, BigInteger value) { setBigInteger(p.getName(), value); }
	public void setDataObject(Property p, DataObject value) { setDataObject(p.getName(), value); }
	public void setDate(Property p, Date value) { setDate(p.getName(), value); }
	public void setString(Property p, String value) { setString(p.getName(), value); }
	public void setList(Property p, List value) { setList(p.getName(), value); }

	public DataObject createDataObject(String name) { throw noMetadata(); }
	public DataObject createDataObject(int index) { throw noMetadata(); }
	public DataObject createDataObject(Property p) { throw noMetadata(); }
	public DataObject createDataObject(String name, String uri, String typeName) { throw noMetadata(); }
	public DataObject createDataObject(int index, String uri, String typeName) { throw noMetadata(); }
	public DataObject createDataObject(Property p, Type type) { throw noMetadata(); }

	/**
	 * Removes the properties but keeps the entity name, so the emptied record still names its
	 * mapping and passes DataService.record.
	 */
	public void delete() {
		String type = getEntityName();
		clear();
		put(TYPE_KEY, type);
	}

	/**
	 * A record stands alone: it has no container, containment property, data graph or change
	 * summary, and is its own root.
	 */
	public DataObject getContainer() { return null; }
	public Property getContainmentProperty() { return null; }
	public DataGraph getDataGraph() { return null; }
	public Type getType() { throw noMetadata(); }
	public Sequence getSequence() { throw noMetadata(); }
	public List getInstanceProperties() { throw noMetadata(); }
	public Property getInstanceProperty(String name) { throw noMetadata(); }
	public Property getProperty(String name) { throw noMetadata(); }
	public DataObject getRootObject() { return this; }
	public ChangeSummary getChangeSummary() { return null; }
	/**
	 * A no-op; the record has no container or graph link to cut.
	 */
	public void detach() { }
}
