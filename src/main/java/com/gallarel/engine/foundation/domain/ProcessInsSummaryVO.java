/*
 * Counts a process's instances by state: ready, running, suspended, terminated, completed, aborted
 * and in error. Each count is set and read on its own. An unset count stays 0, and nothing checks
 * the counts against each other or adds up a total.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.instance.process.ProcessInsSummary;

import java.io.Serializable;

public class ProcessInsSummaryVO implements ProcessInsSummary,Serializable {
	private String processName;
	/**
	 * Counts are independent ints; the class does not stop them from being negative.
	 */
	private int readyNum;
	private int runningNum;
	private int suspendedNum;
	private int terminatedNum;
	private int completedNum;
	private int abortNum;
	private int inErrorNum;

	public int getCompletedNum(){
		return completedNum;
	}
	public String getProcessName(){
		return processName;
	}
    public int getRunningNum(){
    	return runningNum;
    }
    public int getSuspendedNum(){
    	return suspendedNum;
    }
    public int getTerminatedNum(){
    	return terminatedNum;
    }
    
    public void setCompletedNum(int num){
    	completedNum=num;
    }
    public void setProcessName(String name){
    	processName=name;
    }
    public void setRunningNum(int num){
    	runningNum=num;
    }
    public void setSuspendedNum(int num){
    	suspendedNum = num;
    }
    public void setTerminatedNum(int num){
    	terminatedNum = num;
    }
	/* (non-Javadoc)
	 * @see com.gallarel.api.instance.process.ProcessInsSummary#getReadyNum()
	 */
	public int getReadyNum() {
		return readyNum;
	}
	/**
	 * @param readyNum the readyNum to set
	 */
	public void setReadyNum(int readyNum) {
		this.readyNum = readyNum;
	}
	public int getInErrorNum() {
		return inErrorNum;
	}
	public void setInErrorNum(int inErrorNum) {
		this.inErrorNum = inErrorNum;
	}
	public int getAbortNum() {
		return abortNum;
	}
	public void setAbortNum(int abortNum) {
		this.abortNum = abortNum;
	}
}
