/*
 * Holds one MessageInfo entry (id, user id, subject, content, creation time and a read flag) as
 * plain fields with getters and setters.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.instance.assistant.MessageInfo;

import java.sql.Timestamp;

public class MessageInfoVO implements MessageInfo {
	private String id;
	private String userId;
	private String subject;
	private String content;
	private Timestamp createdDate;
	private boolean isReadedFlag;
	
	public MessageInfoVO(){
		// A new message starts unread; only setReadedFlag changes the flag.
		this.isReadedFlag = false;
	}
	
	public String getContent() {
		return this.content;
	}
	public void setContent(String value) {
		this.content = value;
	}
	public Timestamp getCreatedDate() {
		return this.createdDate;
	}
	public void setCreatedDate(Timestamp value) {
		this.createdDate = value;
	}
	public String getId() {
		return this.id;
	}
	public void setId(String value) {
		this.id = value;
	}
	public boolean getIsReadedFlag() {
		return this.isReadedFlag;
	}
	public void setReadedFlag(boolean value){
		this.isReadedFlag = value;
	}
	public String getSubject() {
		return this.subject;
	}
	public void setSubject(String value) {
		this.subject = value;
	}
	public String getUserId() {
		return this.userId;
	}
	public void setUserId(String value) {
		this.userId = value;
	}

}
