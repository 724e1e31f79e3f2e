/*
 * Holds licence-style details as public fields that callers fill in directly, since the
 * constructor sets nothing, and _toString renders them as a labelled, newline-separated summary.
 */
package com.gallarel.engine.foundation.test.domain;

import java.sql.Timestamp;

public class MatrixData{
	public String pId;
	public String ver;
	public String cpus;
	public String ip;
	public String signature;
	public String productName;
	public String serial;
	public String userName;
	public String modules;
	public Timestamp st;
	public Timestamp et;
	public Timestamp ct;
	public String type;

	public MatrixData(){
	}

	/**
	 * Only some fields are printed: signature, serial and ct are left out, and any unset field
	 * appears as "null".
	 */
	public String _toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Product ID:" + pId + "\n");
		sb.append("Version:" + ver + "\n");
		sb.append("productName:" + productName + "\n");
		sb.append("Cpus:" + cpus + "\n");
		sb.append("modules:" + modules + "\n");
		sb.append("IP:" + ip + "\n");
		sb.append("UserName:" + userName + "\n");
		sb.append("Start Time:" + st + "\n");
		sb.append("End Time:" + et + "\n");
		sb.append("License type:" + type + "\n");
		return sb.toString();
	}
}
