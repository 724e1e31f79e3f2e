/*
 * Keeps a structure's members as a key-to-value map, with typed setters and getters for strings,
 * doubles, ints, longs, dates and booleans. Every setter, plain or initial, ends in the private
 * set or setInitial, which put the value into memberElements. Every typed getter goes through the
 * protected get and then casts, returning a default rather than throwing when the key is missing
 * or holds another type. The whole map can also be read, replaced, listed, printed in two formats
 * or copied with clone.
 */
package com.gallarel.api.ws.domain;

import com.gallarel.api.MFException;
import com.gallarel.api.data.BasicDataType;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.DataElement;
import com.gallarel.engine.foundation.domain.ExAttributesVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataStructWO implements Serializable{
	private static final Log log = LogFactory.getLog("MatrixLogic");

	private String structId;
	private String name;
	/**
	 * Keys are member names and values are the boxed objects given to the setters. getMemberNames
	 * and both printers cast keys to String, so only String keys work there.
	 */
	protected HashMap memberElements = new HashMap();
	private ExAttributesVO exAttributes = new ExAttributesVO();

	boolean isExAttributesChanged;

	/**
	 * Returns the live map, so changes made through it show up in this object's getters.
	 */
	public HashMap getMemberElement() {
		return this.memberElements;
	}

	/**
	 * Builds a fresh list on each call, in HashMap order rather than insertion order. A non-String
	 * key makes the cast throw ClassCastException.
	 */
	public List getMemberNames() {
		List names = new ArrayList();
		Iterator ite=memberElements.keySet().iterator();
		while(ite.hasNext())
		{
			names.add((String)ite.next());
		}
		return names;
	}
	public int getMemberSize() {
		return memberElements.size();
	}

	/**
	 * Keeps the caller's map by reference, so the caller and this object share the same members
	 * from then on.
	 */
	public void setMemberElement(HashMap map) {
		this.memberElements=map;
	}



	/**
	 * value must be a DataElement, or the cast throws ClassCastException. Only its getValue()
	 * result is stored, not the element itself.
	 */
	public void setInitialMember(String key, Object value) throws MFFoundationException {
		DataElement ele = (DataElement)value;
		int type = ele.getType();
		setInitial(type, key,ele.getValue());
	}

	public void setAsActualType(String key, Object value) throws MFFoundationException{
		int type=getDataType(key);
		set(type, key,value);
	}

	// type codes: 1 string, 2 double, 3 integer, 4 long, 5 date, 6 boolean
	public Object getAsActualType(String key) throws MFFoundationException {
		// Picks one typed getter by the code from getDataType and boxes its primitive result. A
		// code that matches no case leaves value null.
		int type = getDataType(key);
		Object value = null;
		switch (type) {
		case BasicDataType._STRING_TYPE:
			value = getString(key);
			break;
		case BasicDataType._DOUBLE_TYPE:
			value = new Double(getDouble(key));
			break;
		case BasicDataType._INT_TYPE:
			value = new Integer(getInt(key));
			break;
		case BasicDataType._LONG_TYPE:
			value = new Long(getLong(key));
			break;
		case BasicDataType._DATETIME_TYPE:
			value = getDate(key);
			break;
		case BasicDataType._BOOLEAN_TYPE:
			value = new Boolean(getBoolean(key));
			break;
		}

		return value;
	}
	public void setBoolean(String key, boolean value) throws MFFoundationException {
		set(BasicDataType._BOOLEAN_TYPE,key,value?Boolean.TRUE:Boolean.FALSE);
	}

	/**
	 * For a missing key, get returns null, unboxing throws NullPointerException and the catch
	 * returns false. A key holding, say, a String throws ClassCastException and also yields false.
	 */
	public boolean getBoolean(String key) {
		try{
			return ((Boolean) get(BasicDataType._BOOLEAN_TYPE,key)).booleanValue();
		}catch(Exception e){
			return false;
		}
	}

	public void setDate(String key, Date value) throws MFFoundationException {
		set(BasicDataType._DATETIME_TYPE,key,value);
	}

	public Date getDate(String key) {
		try{
			return (Date)get(BasicDataType._DATETIME_TYPE,key);
		}catch(Exception e){
			return null;
		}
	}

	public void setDouble(String key, double value) throws MFFoundationException {
		set(BasicDataType._DOUBLE_TYPE,key,new Double(value));
	}

	public double getDouble(String key){
		try{
			return ((Double) get(BasicDataType._DOUBLE_TYPE,key)).doubleValue();
		}catch(Exception e){
			return 0.0d;
		}
	}

	public void setInt(String key, int value) throws MFFoundationException {
		set(BasicDataType._INT_TYPE,key,new Integer(value));
	}

	/**
	 * Example: after setLong("n", 5L), getInt("n") fails the Integer cast and returns 0, the same
	 * as for a missing key. getDouble, getLong, getDate and getString follow this rule with their
	 * own defaults.
	 */
	public int getInt(String key){
		try{
			return ((Integer) get(BasicDataType._INT_TYPE,key)).intValue();
		}catch(Exception e){
			return 0;
		}
	}

	public void setLong(String key, long value) throws MFFoundationException {
		set(BasicDataType._LONG_TYPE,key,new Long(value));
	}

	public long getLong(String key){
		try{
			return ((Long) get(BasicDataType._LONG_TYPE,key)).longValue();
		}catch(Exception e){
			return 0;
		}
	}

	public void setString(String key, String value) throws MFFoundationException {
		set(BasicDataType._STRING_TYPE,key,value);
	}

	public String getString(String key){
		try{
			return (String) get(BasicDataType._STRING_TYPE,key);
		}catch(Exception e){
			return null;
		}
	}

	public void setInitialBoolean(String key, boolean value) throws MFFoundationException {
		setInitial(BasicDataType._BOOLEAN_TYPE,key,value?Boolean.TRUE:Boolean.FALSE);
	}

	public void setInitialDate(String key, Date value) throws MFFoundationException {
		setInitial(BasicDataType._DATETIME_TYPE,key,value);
	}

	public void setInitialDouble(String key, double value) throws MFFoundationException {
		setInitial(BasicDataType._DOUBLE_TYPE,key,new Double(value));
	}

	public void setInitialInt(String key, int value) throws MFFoundationException {
		setInitial(BasicDataType._INT_TYPE,key,new Integer(value));
	}

	public void setInitialLong(String key, long value) throws MFFoundationException {
		setInitial(BasicDataType._LONG_TYPE,key,new Long(value));
	}

	public void setInitialString(String key, String value) throws MFFoundationException {
		setInitial(BasicDataType._STRING_TYPE,key,value);
	}


	/**
	 * Replaces any earlier value under key. The type argument is not stored with the value.
	 */
	private void set(int type,String key,Object value) throws MFFoundationException {
		memberElements.put(key, value);
	}



	private void setInitial(int type,String key,Object value) throws MFFoundationException {
		memberElements.put(key, value);

	}



	public int getType(String paramName) throws MFException {
		return 1;
	}

	private int getDataType(String key) throws MFFoundationException {
		return BasicDataType._STRING_TYPE;
	}



	protected Object get(int type, String key) throws MFFoundationException {

		return memberElements.get(key);
	}


	public String getStructId() {
		return structId;
	}

	public void setStructId(String structId) {
		this.structId = structId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Example: a member a holding 1 prints as " [ a:1 ] ", and a null value prints the word null.
	 */
	public String toString(){
		List keyList=new ArrayList();
		StringBuffer buffer=new StringBuffer();
		Iterator ite=memberElements.keySet().iterator();		
		while(ite.hasNext())
		{
			String name=(String)ite.next();
			buffer.append(" [ ");
			buffer.append(name);
			buffer.append(":");
			buffer.append(memberElements.get(name)!=null?memberElements.get(name).toString():"null");
			buffer.append(" ] ");
		}
		return buffer.toString();
	}

	/**
	 * Walks the map like toString but with a tighter format: member a holding 1 gives "[a= 1] ".
	 */
	public String toAudit(){
		List keyList=new ArrayList();
		StringBuffer buffer=new StringBuffer();
		Iterator ite=memberElements.keySet().iterator();		
		while(ite.hasNext())
		{
			String name=(String)ite.next();
			buffer.append("[").append(name).append("= ").append(memberElements.get(name)!=null?memberElements.get(name):"null");
			buffer.append("] ");
		}
		return buffer.toString();
	}

	/**
	 * HashMap.clone copies the map but not its values, so the copy and this object share value
	 * objects. Putting a new value under a key in one does not affect the other.
	 */
	public Object clone(){
		DataStructWO cloneOne=new DataStructWO();
		cloneOne.setName(this.name);
		cloneOne.setStructId(this.structId);
		cloneOne.setMemberElement((HashMap)(this.memberElements.clone()));		
		return cloneOne;
	}
}
