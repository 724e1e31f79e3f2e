package com.gallarel.template.object.datafield;

import com.gallarel.template.object.AbstractWFElement;

import java.io.Serializable;

/**
 * A variable of a package or process: its data type, whether it is an array, its length and
 * initial value.
 */
public class DataField extends AbstractWFElement implements Serializable {

	public DataField(String id, String name, DataType dataType) {
		super(id, name);
		this.dataType = dataType;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public void setArray(boolean array) {
		this.array = array;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getInitialValue() {
		return initialValue;
	}

	public void setInitialValue(String initialValue) {
		this.initialValue = initialValue;
	}

	private DataType dataType;
	private boolean array;
	private int length;
	private String initialValue;
}
