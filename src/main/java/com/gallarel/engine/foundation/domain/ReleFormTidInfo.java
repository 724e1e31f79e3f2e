package com.gallarel.engine.foundation.domain;

/**
 * Plain holder of piid, fdid and ftid. No field is checked or defaulted, so each may be null.
 */
public class ReleFormTidInfo {
	private String piid;
	private String fdid;
	private String ftid;
	/**
	 * @return 返回 fdid。
	 */
	public String getFdid() {
		return fdid;
	}
	/**
	 * @param fdid 要设置的 fdid。
	 */
	public void setFdid(String fdid) {
		this.fdid = fdid;
	}
	/**
	 * @return 返回 ftid。
	 */
	public String getFtid() {
		return ftid;
	}
	/**
	 * @param ftid 要设置的 ftid。
	 */
	public void setFtid(String ftid) {
		this.ftid = ftid;
	}
	/**
	 * @return 返回 piid。
	 */
	public String getPiid() {
		return piid;
	}
	/**
	 * @param piid 要设置的 piid。
	 */
	public void setPiid(String piid) {
		this.piid = piid;
	}
}
