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

	public Timestamp getSubmitTime() {
		return submitTime;
	}

	public String getVersion() {
		return version;
	}

	public String getAuthor() {
		return author;
	}

	/**
	 * The live list, never null.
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
