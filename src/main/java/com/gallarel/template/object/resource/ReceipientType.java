/*
 * Defines a fixed set of twelve recipient kinds as shared constants, each with an int code from 1
 * to 12, and a static map that gives each one a display name. valueToType turns a stored code back
 * into a constant, stringToType turns a name back into one, and toString goes the other way. The
 * constants must exist before stringMap is filled, and the declaration order plus the static block
 * at the end make sure of that.
 */
package com.gallarel.template.object.resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
Message Receipients' type enumeration. 
 */
public class ReceipientType implements Serializable {
	private static final long serialVersionUID = 1L;

	private int _value;

	/**
	 * The constructor is private, so the constants below are the only instances. Lookups in
	 * stringMap depend on this, because the class keeps Object's identity-based equals and
	 * hashCode.
	 */
	private ReceipientType(int value) {
		this._value = value;
	}

	/**
	Get the enumeration value.
	@return int the underlying enumeration value.
	 */
	public int getValue() {
		return this._value;
	}

	/**
	To string形式的解析，替換Overrdie<br>
	 */
	public String toString() {
		// An instance that is not in the map gives an empty string instead of null.
		if (stringMap.containsKey(this)) {
			return stringMap.get(this).toString();
		} else
			return "";
	}
	/**
	* 用字串來找回實例值
	* @param str ：String型態。
	* @return ReceipientType
	 */
	public static ReceipientType stringToType(String str) {
		// Scans every entry and compares names case-sensitively. For example, "ProcessAdmins"
		// returns PROCESSADMINS, while "processadmins" or a null argument matches nothing and ends
		// at the null return.
		Iterator it = stringMap.keySet().iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof ReceipientType) {
				ReceipientType st = (ReceipientType) obj;
				String v = (String) stringMap.get(st);
				if (v.equals(str))
					return st;
			}
		}
		return null;

	}
	/**
	* 用int值來找回實例值
	* @param value 
	* @return ReceipientType
	 */
	public static ReceipientType valueToType(int value) {
		// A new constant needs a case here and a stringMap entry.
		switch (value) {
			case PROCESSSTARTER_TYPE :
				return PROCESSSTARTER;
			case PROCESSADMINS_TYPE :
				return PROCESSADMINS;
			case PROCESSPARTICIPANTS_TYPE :
				return PROCESSPARTICIPANTS;
			case PARTICIPANTSEXCEPTCUROWNER_TYPE :
				return PARTICIPANTSEXCEPTCUROWNER;
			case TASKEXECUTOR_TYPE :
				return TASKEXECUTOR;
			case ACTUALOWNER_TYPE :
				return ACTUALOWNER;
			case TASKSTAKEHOLDER_TYPE :
				return TASKSTAKEHOLDER;
			case ALLTASKEXECUTORSEXCEPTCUROWNER_TYPE :
				return ALLTASKEXECUTORSEXCEPTCUROWNER;
			case ACTIVITYSETPARTICIPANT_TYPE :
				return ACTIVITYSETPARTICIPANT;
			case ACTIVITYSETEXECUTOR_TYPE :
				return ACTIVITYSETEXECUTOR;
			case ACTIVITYSETPOTENTIALOWNERS_TYPE :
				return ACTIVITYSETPOTENTIALOWNERS;
			case PROCESSECECUTOR_TYPE :
				return PROCESSECECUTOR;
			default :
				// A code with no case, such as 0 or 13, throws an Error here instead of returning
				// null the way stringToType does for an unknown name.
				throw new Error("Enum out of range: [1..7]: " + value);
		}
	}

	/**
	 * The codes run from 1 to 12 with no gaps. valueToType switches on them, so each one must stay
	 * a compile-time constant.
	 */
	public static final int PROCESSSTARTER_TYPE = 1;
	public static final int PROCESSADMINS_TYPE = 2;
	public static final int PROCESSPARTICIPANTS_TYPE = 3;
	public static final int PARTICIPANTSEXCEPTCUROWNER_TYPE = 4;
	public static final int TASKEXECUTOR_TYPE = 5;
	public static final int ACTUALOWNER_TYPE = 6;
	public static final int TASKSTAKEHOLDER_TYPE = 7;
	public static final int ALLTASKEXECUTORSEXCEPTCUROWNER_TYPE = 8;
	public static final int ACTIVITYSETPARTICIPANT_TYPE = 9;
	public static final int ACTIVITYSETEXECUTOR_TYPE = 10;
	public static final int ACTIVITYSETPOTENTIALOWNERS_TYPE = 11;
	public static final int PROCESSECECUTOR_TYPE = 12;

	/**
	 * Each constant is built from its code above, so getValue on PROCESSECECUTOR gives 12.
	 */
	public static final ReceipientType PROCESSSTARTER = new ReceipientType(PROCESSSTARTER_TYPE);
	public static final ReceipientType PROCESSADMINS = new ReceipientType(PROCESSADMINS_TYPE);
	public static final ReceipientType PROCESSPARTICIPANTS = new ReceipientType(PROCESSPARTICIPANTS_TYPE);
	public static final ReceipientType PARTICIPANTSEXCEPTCUROWNER = new ReceipientType(PARTICIPANTSEXCEPTCUROWNER_TYPE);
	public static final ReceipientType TASKEXECUTOR = new ReceipientType(TASKEXECUTOR_TYPE);
	public static final ReceipientType ACTUALOWNER = new ReceipientType(ACTUALOWNER_TYPE);
	public static final ReceipientType TASKSTAKEHOLDER = new ReceipientType(TASKSTAKEHOLDER_TYPE);
	public static final ReceipientType ALLTASKEXECUTORSEXCEPTCUROWNER = new ReceipientType(ALLTASKEXECUTORSEXCEPTCUROWNER_TYPE);
	public static final ReceipientType ACTIVITYSETPARTICIPANT = new ReceipientType(ACTIVITYSETPARTICIPANT_TYPE);
	public static final ReceipientType ACTIVITYSETEXECUTOR = new ReceipientType(ACTIVITYSETEXECUTOR_TYPE);
	public static final ReceipientType ACTIVITYSETPOTENTIALOWNERS = new ReceipientType(ACTIVITYSETPOTENTIALOWNERS_TYPE);
	public static final ReceipientType PROCESSECECUTOR = new ReceipientType(PROCESSECECUTOR_TYPE);

	private static HashMap stringMap = new HashMap();
	static {
		// Names must stay unique, because stringToType returns the first match it meets in the
		// map's unordered iteration.
		stringMap.put(PROCESSSTARTER, "ProcessStarter");
		stringMap.put(PROCESSADMINS, "ProcessAdmins");
		stringMap.put(PROCESSPARTICIPANTS, "ProcessParticipants");
		stringMap.put(PARTICIPANTSEXCEPTCUROWNER, "ParticipantsExceptOwner");
		stringMap.put(TASKEXECUTOR, "TaskExecutor");
		stringMap.put(ACTUALOWNER, "ActualOwner");
		stringMap.put(TASKSTAKEHOLDER, "TasksTakeholder");
		stringMap.put(ALLTASKEXECUTORSEXCEPTCUROWNER, "AllTaskExecutorsExceptCurOwner");
		stringMap.put(ACTIVITYSETPARTICIPANT, "ACTIVITYSETPARTICIPANT");
		stringMap.put(ACTIVITYSETEXECUTOR, "ACTIVITYSETEXECUTOR");
		stringMap.put(ACTIVITYSETPOTENTIALOWNERS, "ACTIVITYSETPOTENTIALOWNERS");
		stringMap.put(PROCESSECECUTOR, "PROCESSECECUTOR");

	}
}
