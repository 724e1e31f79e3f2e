package com.gallarel.engine.foundation.domain;

import com.gallarel.api.substitute.SubstituteItemView;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Holds a substitutor and a validity period. The accessors are named ValidFromDate and
 * ValidToDate, while the fields are validFrom and validTo.
 */
public class SubstituteItemViewVO implements Serializable, SubstituteItemView {
	private String substitutor;

	/**
	 * No order between validFrom and validTo is enforced, and either may be null.
	 */
	private Timestamp validFrom;

	private Timestamp validTo;

	/**
	 * @return 返回 substitutor。
	 */
	public String getSubstitutor() {
		return substitutor;
	}
	/**
	 * @param substitutor 要设置的 substitutor。
	 */
	public void setSubstitutor(String substitutor) {
		this.substitutor = substitutor;
	}
	/**
	 * @return 返回 validFrom。
	 */
	public Timestamp getValidFromDate() {
		return validFrom;
	}
	/**
	 * @param validFrom 要设置的 validFrom。
	 */
	public void setValidFromDate(Timestamp validFrom) {
		this.validFrom = validFrom;
	}
	/**
	 * @return 返回 validTo。
	 */
	public Timestamp getValidToDate() {
		return validTo;
	}
	/**
	 * @param validTo 要设置的 validTo。
	 */
	public void setValidToDate(Timestamp validTo) {
		this.validTo = validTo;
	}
}
