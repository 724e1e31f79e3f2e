package com.gallarel.template.object;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Key data of a package for the designer's package list: name, last submit time, version,
 * author and the ProcessKeyInfo of each of its processes.
 */
public class PkgKeyInfo implements Serializable {

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public Timestamp getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(Timestamp submitTime) {
		this.submitTime = submitTime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * The live list, never null; callers add ProcessKeyInfo entries to it.
	 */
	public List getProcessKeyInfos() {
		return processKeyInfos;
	}

	private String pkgName;
	private Timestamp submitTime;
	private String version;
	private String author;
	private List processKeyInfos = new ArrayList();
}
