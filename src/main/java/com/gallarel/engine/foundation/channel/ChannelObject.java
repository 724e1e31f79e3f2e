/*
 * Holds one outgoing message as a serializable bean: body, subject, priority, status, credentials,
 * timestamps and template data tags. merge fills the body through StringTemplate with a name-value
 * table, but only when getTemplate reports true, which needs both the template flag and at least
 * one data tag. _clone copies most fields into a new base ChannelObject; the data tag table is
 * passed by reference, so the original and the copy use the same table. toString joins the main
 * fields with commas, and constructVector splits a comma-separated string back into its pieces.
 * The obj field holds a reference that getSpecificObject returns when it is an EmailObject.
 */
package com.gallarel.engine.foundation.channel;

import com.gallarel.engine.foundation.channel.mail.EmailObject;
import com.gallarel.engine.foundation.channel.mail.StringTemplate;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * Channel Object define
 */
public class ChannelObject implements Serializable{

	protected String id;
	protected String channelType;

	// Main content data Body
	private String message = null;

	// Subject Or Notification Title
	private String subject = null;

	// Priority of the Message
	private String priority = "2";

	// Status of the message
	private String status = Constant.RUN_NEW;

	// Template support, datatags hashtable key = tag and value = value.
	private Hashtable datatags = new Hashtable();

	/**
	 * Has no effect on its own; getTemplate also needs a non-empty datatags table.
	 */
	private boolean template = false;

	// i18n / Entence Code
	private boolean i18n = false;

	/**
	 * Defaults to Constant.ENC and can be replaced through setEnc.
	 */
	private String enc = Constant.ENC;

	/**
	 * True by default and reported through getDatabaseCopy.
	 */
	private boolean DBCopy = true;

	// Failed error message , used to populate the database field
	private String err_msg = "";

	// User name used for verification
	private String user = "";

	// Password used for verification
	private String password = "";

	// The sender of the message
	private String sender = "";

	// User that send the message out
	private String userId = "SYSTEM";

	// The time that message send out
	private Timestamp timeSend;

	// Time of that message received
	private Timestamp timeReceive;

	/**
	 * Kept as a string, unlike the send and receive times, and copied by _clone.
	 */
	private String timeCreated;

	// As the extra information about the message, used to populate the database field
	private String remarks = "";

	/**
	 * Starts as this instance; setChannelObject can point it at another object's reference, and
	 * getChannelObject resets it to this.
	 */
	private ChannelObject obj = this;// default

	public String getId() {
		return id;
	}

	public String getSender() {
		return sender;
	}

	public String getMessage() {
		return message;
	}

	public String getSubject() {
		return subject;
	}

	public String getPriority() {
		return priority;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * An empty tag table forces false, so template=true with no tags makes merge return the body
	 * unchanged.
	 */
	public boolean getTemplate() {
		if (datatags.size() < 1)
			return false;
		else
			return template;
	}

	/**
	 * Returns the live table, so changes made by the caller are seen by this object and by any
	 * clone made from it.
	 */
	public Hashtable getDataTags() {
		return datatags;
	}

	public boolean geti18n() {
		return i18n;
	}

	public String getEnc() {
		return enc;
	}

	public boolean getDatabaseCopy() {
		return DBCopy;
	}

	public String getErrorMessage() {
		return err_msg;
	}

	public String getUserName() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setMessage(String msg) {
		message = msg;
	}

	public void setSubject(String s) {
		subject = s;
	}

	public void setPriority(String p) {
		priority = p;
	}

	public void setStatus(String s) {
		status = s;
	}

	public void setTemplate(boolean tp) {
		template = tp;
	}

	public void setDataTags(Hashtable ht) {
		datatags = ht;
	}

	public void seti18n(boolean t) {
		i18n = t;
	}

	public void setEnc(String e) {
		enc = e;
	}

	public void setDatabaseCopy(boolean t) {
		DBCopy = t;
	}

	public void setErrorMessage(String value) {
		err_msg = value;
	}

	public void setUserName(String u) {
		user = u;
	}

	public void setPassword(String p) {
		password = p;
	}

	/**
	 * The body is empty, so calling it here does nothing.
	 */
	public void authentication() throws Exception {

	}

	/**
	 * Templating is gated by this object's datatags, but the values come from nameValueHash; keys
	 * and values must be Strings, or the cast fails and surfaces as a ChannelException. A null
	 * nameValueHash also fails the same way once templating is on. When updateMessage is false,
	 * the stored body keeps its template tags and only the result is returned.
	 */
	public String merge(Hashtable nameValueHash, boolean updateMessage)	throws ChannelException {
		if(!getTemplate()) return message;
		try {
			StringTemplate tp = new StringTemplate(this.message);
			for (Enumeration e = nameValueHash.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				String value = (String) nameValueHash.get(key);
				tp.set_tag(key, value);
			}
			String _message = tp.process();
			if (updateMessage) {
				message = _message;
			}
			return _message;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ChannelException(e.getMessage());
		}
	}

	public Timestamp getTimeReceive() {
		return timeReceive;
	}

	public void setTimeReceive(Timestamp time_receive) {
		timeReceive = time_receive;
	}

	public Timestamp getTimeSend() {
		return timeSend;
	}

	public void setTimeSend(Timestamp time_send) {
		timeSend = time_send;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/**
	 * The argument must be a ChannelObject, or the cast throws; the other object's obj reference
	 * is copied, not the object itself.
	 */
	public void setChannelObject(Object copy_obj) {
		obj = ((ChannelObject) copy_obj).obj;
	}

	/**
	 * Resets obj to this before returning, so any earlier setChannelObject is undone.
	 */
	public Object getChannelObject() {
		obj = this;
		return obj;
	}

	/**
	 * Falls back to this whenever obj is not an EmailObject.
	 */
	public ChannelObject getSpecificObject() {

		if (obj instanceof EmailObject) {
			return (EmailObject) obj;
		} else {
			return this;
		}

	}

	public void setChannelType(String value) {
		channelType = value;
	}

	public String getChannelType() {
		return channelType;
	}

	public void setTimeCreated(String value) {
		timeCreated = value;
	}

	public String getTimeCreated() {
		return timeCreated;
	}

	/**
	 * The body is empty, so nothing is read from the argument.
	 */
	public void fromObject(Object c) {
	}

	/**
	 * The error message, i18n flag and send and receive times are not copied and keep their
	 * defaults. The template flag is copied through getTemplate, so it becomes false when there
	 * are no tags.
	 */
	public ChannelObject _clone() {
		ChannelObject obj = new ChannelObject();

		obj.setId(this.getId());
		obj.setDataTags(this.getDataTags());
		obj.setStatus(this.getStatus());
		obj.setPriority(this.getPriority());
		obj.setTemplate(this.getTemplate());
		obj.setUserName(this.getUserName());
		obj.setPassword(this.getPassword());
		obj.setEnc(this.getEnc());
		obj.setDatabaseCopy(this.getDatabaseCopy());
		obj.setTimeCreated(this.getTimeCreated());
		obj.setChannelType(this.getChannelType());
		obj.setRemarks(this.getRemarks());
		obj.setSender(this.getSender());
		obj.setUserId(this.getUserId());
		obj.setSubject(this.getSubject());
		obj.setMessage(this.getMessage());
		return obj;
	}

	/**
	 * The message body and subject are left out; null fields print as "null", and a newline ends
	 * the text.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(this.getId());
		sb.append("," + this.getDataTags());
		sb.append("," + this.getStatus());
		sb.append("," + this.getPriority());
		sb.append("," + this.getTemplate());
		sb.append("," + this.getUserName());
		sb.append("," + this.getPassword());
		sb.append("," + this.getEnc());
		sb.append("," + this.getDatabaseCopy());
		sb.append("," + this.getTimeCreated());
		sb.append("," + this.getChannelType());
		sb.append("," + this.getRemarks());
		sb.append("," + this.getSender());
		sb.append("," + this.getUserId());

		return sb.toString() + "\n";
	}
	/**
	 * Empty fields are kept: for "a,,b" (k=4) the pieces are "a", then "" from substring(2,2),
	 * then "b" once indexOf returns -1 and i becomes 4. An empty string gives one empty element,
	 * and a null string throws.
	 */
	protected static Vector constructVector(String s) {
		int i = 0;
		Vector v = new Vector();
		int j = 0;
		int k = s.length();

		while (i != k + 1) {
			i = s.indexOf(",", j);
			// The empty statement keeps the comma index; with no more commas, the segment runs to
			// the end of the string.
			if (i != -1);
			else
				i = k;

			String s1 = s.substring(j, i);
			v.addElement(s1);
			// Steps past the comma; after the last segment i becomes k+1, which ends the loop.
			i++;
			j = i;
		}
		return v;
	}
}
