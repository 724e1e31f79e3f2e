package com.gallarel.template.object.datafield;

import com.gallarel.template.object.AbstractWFElement;

import java.io.Serializable;

/**
 * A parameter of an application or process: its position, its mode (IN, OUT, INOUT) and data
 * type. The index and mode come as the XPDL attribute text; a missing index is 0.
 */
public class FormalParameter extends AbstractWFElement implements Serializable {

	public FormalParameter(String id, String name, String index, String mode, DataType dataType) {
		super(id, name);
		if (index != null && index.trim().length() > 0)
			this.index = Integer.parseInt(index.trim());
		this.mode = ParameterMode.stringToType(mode);
		this.dataType = dataType;
	}

	public int getIndex() {
		return index;
	}

	public ParameterMode getMode() {
		return mode;
	}

	public DataType getDataType() {
		return dataType;
	}

	private int index;
	private ParameterMode mode;
	private DataType dataType;
}
