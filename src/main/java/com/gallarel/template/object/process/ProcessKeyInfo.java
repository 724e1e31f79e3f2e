/*
 * Serializable holder for a process's name, TID and DID, with plain getters and setters. All three
 * start null, and no value is checked or derived.
 */
package com.gallarel.template.object.process;

import java.io.Serializable;

public class ProcessKeyInfo implements Serializable {
	

	private String processName;
	private String processTid;
	private String processDid;
	
	
	public String getProcessName() {
		return processName;
	}
	public void setProcessName(String processName) {
		this.processName = processName;
	}
	public String getProcessTid() {
		return processTid;
	}
	public void setProcessTid(String processTid) {
		this.processTid = processTid;
	}
	public String getProcessDid() {
		return processDid;
	}
	public void setProcessDid(String processDid) {
		this.processDid = processDid;
	}
	
	
	
}
