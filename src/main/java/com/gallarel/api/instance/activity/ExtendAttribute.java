/*
 * Defines eight extended-attribute slots, A through H, as shared objects with codes 1 to 8, each
 * labelled with its own name. valueToType turns a code into its slot, and validate checks whether
 * a string is one of those names. toString and toCNStr both return that name, the first from
 * stringMap and the second from a switch. There is no readResolve, so a deserialized slot is a
 * distinct object; compare such slots by getValue rather than ==.
 */
package com.gallarel.api.instance.activity;

import java.io.Serializable;
import java.util.HashMap;

public class ExtendAttribute implements Serializable {


	private ExtendAttribute(int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	public String toString() {
		return (String) stringMap.get(this);
	}

	/**
	 * Returns the slot for codes 1 to 8; for example, 3 gives EXATTRIBUTEC. Any other code throws
	 * an Error, not an exception.
	 */
	public static ExtendAttribute valueToType(int value) {
		switch (value) {
		case EXATTRIBUTEA_TYPE:
			return EXATTRIBUTEA;
		case EXATTRIBUTEB_TYPE:
			return EXATTRIBUTEB;
		case EXATTRIBUTEC_TYPE:
			return EXATTRIBUTEC;
		case EXATTRIBUTED_TYPE:
			return EXATTRIBUTED;
		case EXATTRIBUTEE_TYPE:
			return EXATTRIBUTEE;
		case EXATTRIBUTEF_TYPE:
			return EXATTRIBUTEF;
		case EXATTRIBUTEG_TYPE:
			return EXATTRIBUTEG;
		case EXATTRIBUTEH_TYPE:
			return EXATTRIBUTEH;
		default:
			throw new Error("Enum out of range: [1..3]: " + value);
		}
	}

	public final static int EXATTRIBUTEA_TYPE = 1;

	public final static int EXATTRIBUTEB_TYPE = 2;

	public final static int EXATTRIBUTEC_TYPE = 3;

	public final static int EXATTRIBUTED_TYPE = 4;

	public final static int EXATTRIBUTEE_TYPE = 5;

	public final static int EXATTRIBUTEF_TYPE = 6;

	public final static int EXATTRIBUTEG_TYPE = 7;

	public final static int EXATTRIBUTEH_TYPE = 8;

	// fields ////////////////////////////////////////////////////////
	private int _value;

	private static HashMap stringMap = new HashMap();

	public final static ExtendAttribute EXATTRIBUTEA = new ExtendAttribute(
			EXATTRIBUTEA_TYPE);

	public final static ExtendAttribute EXATTRIBUTEB = new ExtendAttribute(
			EXATTRIBUTEB_TYPE);

	public final static ExtendAttribute EXATTRIBUTEC = new ExtendAttribute(
			EXATTRIBUTEC_TYPE);

	public final static ExtendAttribute EXATTRIBUTED = new ExtendAttribute(
			EXATTRIBUTED_TYPE);

	public final static ExtendAttribute EXATTRIBUTEE = new ExtendAttribute(
			EXATTRIBUTEE_TYPE);

	public final static ExtendAttribute EXATTRIBUTEF = new ExtendAttribute(
			EXATTRIBUTEF_TYPE);

	public final static ExtendAttribute EXATTRIBUTEG = new ExtendAttribute(
			EXATTRIBUTEG_TYPE);

	public final static ExtendAttribute EXATTRIBUTEH = new ExtendAttribute(
			EXATTRIBUTEH_TYPE);
	
	/**
	 * 是否是有效的扩展变量，EXATTRIBUTEA 至 EXATTRIBUTEH
	 * 
	 * @param exAttribute 扩展变量名
	 * @return true说明是预定义扩展属性
	 */
	public static boolean validate(String exAttribute)
	{
		// Matches against the map's label values, so the check is exact and case sensitive:
		// "EXATTRIBUTEC" passes, while "exattributec" and null do not. The map holds only the
		// eight names.
		if (stringMap.containsValue(exAttribute)) {
			return true;
		} else {
			return false;
		}
	}
	static {
		stringMap.put(EXATTRIBUTEA, "EXATTRIBUTEA");
		stringMap.put(EXATTRIBUTEB, "EXATTRIBUTEB");
		stringMap.put(EXATTRIBUTEC, "EXATTRIBUTEC");
		stringMap.put(EXATTRIBUTED, "EXATTRIBUTED");
		stringMap.put(EXATTRIBUTEE, "EXATTRIBUTEE");
		stringMap.put(EXATTRIBUTEF, "EXATTRIBUTEF");
		stringMap.put(EXATTRIBUTEG, "EXATTRIBUTEG");
		stringMap.put(EXATTRIBUTEH, "EXATTRIBUTEH");
	}

	/**
	 * Returns the same names as toString but works from the raw code, so it also works on a
	 * deserialized copy. The fallback label covers codes outside 1 to 8.
	 */
	public String toCNStr() {
		switch (_value) {
		case EXATTRIBUTEA_TYPE:
			return "EXATTRIBUTEA";
		case EXATTRIBUTEB_TYPE:
			return "EXATTRIBUTEB";
		case EXATTRIBUTEC_TYPE:
			return "EXATTRIBUTEC";
		case EXATTRIBUTED_TYPE:
			return "EXATTRIBUTED";
		case EXATTRIBUTEE_TYPE:
			return "EXATTRIBUTEE";
		case EXATTRIBUTEF_TYPE:
			return "EXATTRIBUTEF";
		case EXATTRIBUTEG_TYPE:
			return "EXATTRIBUTEG";
		case EXATTRIBUTEH_TYPE:
			return "EXATTRIBUTEH";
		default:
			return "未定义";
		}
	}
}
