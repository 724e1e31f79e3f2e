/*
 * Pairs a trigger's status string with its next fire time, which sit in the two Pair slots. The
 * trigger and job keys are kept in separate fields outside those slots, so equals and hashCode
 * ignore them.
 */
package com.gallarel.engine.service.event.utils;

import java.util.Date;

public class TriggerStatus extends Pair {

	private Key key;
	private Key jobKey;
	
	public Key getJobKey() {
		return jobKey;
	}
	public void setJobKey(Key jobKey) {
		this.jobKey = jobKey;
	}
	public Key getKey() {
		return key;
	}
	public void setKey(Key key) {
		this.key = key;
	}

	public TriggerStatus(String status, Date nextFireTime) {
		super.setFirst(status);
		super.setSecond(nextFireTime);
	}

	public String getStatus() {
		return (String)getFirst();
	}

	public Date getNextFireTime() {
		return (Date)getSecond();
	}
	
    /**
     * Return the string representation for instances of this class.
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // A null status or fire time prints as "null" instead of throwing.
        return "status: " +getStatus() + ", next Fire = " + getNextFireTime();
    }
}
