/*
 * Plain mutable holder for a process template's fields as a web service sends them: two ids, name,
 * author, descriptions, priority, publication status and version, and creation, publication and
 * validity dates.
 */
package com.gallarel.api.ws.domain;

import java.util.Date;

/**
 * Plain holder for a process template's fields as the web service hands them out.
 */
public class ProcessTemplateWO {
	/**
	 * id and PTID are separate fields with separate accessors; nothing keeps them equal.
	 */
	private String id;
	private String PTID;
	private String name;
	private Date created;
	private String author;
	private String description;
	/**
	 * Held beside description as a separate string.
	 */
	private String descXpression;
	private int priority;
	/**
	 * Ints default to 0 until set.
	 */
	private int publicationStatus;
	private Date publishDate;
	/**
	 * publishVersion is an int while version is a String; neither is derived from the other.
	 */
	private int publishVersion;
	/**
	 * validFrom and validTo are stored as given; the class does not check that one comes before
	 * the other.
	 */
	private Date validFrom;
	private Date validTo;
	private String version;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Accessors keep the field's capitals, so bean tools see the property through getPTID and
	 * setPTID.
	 */
	public String getPTID() {
		return PTID;
	}

	public void setPTID(String PTID) {
		this.PTID = PTID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescXpression() {
		return descXpression;
	}

	public void setDescXpression(String descXpression) {
		this.descXpression = descXpression;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPublicationStatus() {
		return publicationStatus;
	}

	public void setPublicationStatus(int publicationStatus) {
		this.publicationStatus = publicationStatus;
	}

	public Date getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(Date publishDate) {
		this.publishDate = publishDate;
	}

	public int getPublishVersion() {
		return publishVersion;
	}

	public void setPublishVersion(int publishVersion) {
		this.publishVersion = publishVersion;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
