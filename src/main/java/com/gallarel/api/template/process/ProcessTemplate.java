/*
 * Read-only view of a published process template: ids, name, priority, publish version and date,
 * validity window, authorship, status, a raw Map of user-defined extra values and a description
 * expression.
 */
package com.gallarel.api.template.process;

import com.gallarel.api.template.PublicationStatus;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

public interface ProcessTemplate {
	
	public String getId();
	public String getPTID();
	public String getName();
	public Date getCreated();
	
	public int getPriority();
	public int getPublishVersion();
	public Timestamp getPublishDate();
	public Date getValidFrom();
	public Date getValidTo();
	
	public String getDescription();
	
	public String getAuthor();
	public String getVersion();
	public PublicationStatus getPublicationStatus();
	public Map getUserDefinedExValueMap();
	
	public String getDescXpression();

}
