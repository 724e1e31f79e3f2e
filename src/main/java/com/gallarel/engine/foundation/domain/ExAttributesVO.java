/*
 * Holds eight optional string attributes, A to H. Each getter turns a null field into the empty
 * string, so callers never receive null but also cannot tell an unset attribute from one set to
 * "".
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.data.ExAttributes;

import java.io.Serializable;

public class ExAttributesVO implements ExAttributes, Serializable {
	/**
	 * Every field starts null. Only the getters substitute "", so the stored and serialized state
	 * still holds null.
	 */
	private String exAttributeA;

	private String exAttributeB;

	private String exAttributeC;

	private String exAttributeD;

	private String exAttributeE;

	private String exAttributeF;

	private String exAttributeG;

	private String exAttributeH;

	public String getExAttributeA() {
		return exAttributeA == null ? "" : exAttributeA;
	}

	/**
	 * Each setter stores its value as given, null included; the matching getter then returns ""
	 * for null.
	 */
	public void setExAttributeA(String value) {
		this.exAttributeA = value;
	}

	public String getExAttributeB() {
		return exAttributeB == null ? "" : exAttributeB;
	}

	public void setExAttributeB(String value) {
		this.exAttributeB = value;
	}

	public String getExAttributeC() {
		return exAttributeC == null ? "" : exAttributeC;
	}

	public void setExAttributeC(String value) {
		this.exAttributeC = value;
	}

	public String getExAttributeD() {
		return exAttributeD == null ? "" : exAttributeD;
	}

	public void setExAttributeD(String value) {
		this.exAttributeD = value;
	}

	public String getExAttributeE() {
		return exAttributeE == null ? "" : exAttributeE;
	}

	public void setExAttributeE(String value) {
		this.exAttributeE = value;
	}

	public String getExAttributeF() {
		return exAttributeF == null ? "" : exAttributeF;
	}

	public void setExAttributeF(String value) {
		this.exAttributeF = value;
	}

	public String getExAttributeG() {
		return exAttributeG == null ? "" : exAttributeG;
	}

	public void setExAttributeG(String value) {
		this.exAttributeG = value;
	}

	public String getExAttributeH() {
		return exAttributeH == null ? "" : exAttributeH;
	}

	public void setExAttributeH(String value) {
		this.exAttributeH = value;
	}

}
