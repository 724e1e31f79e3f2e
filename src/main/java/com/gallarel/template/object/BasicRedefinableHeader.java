package com.gallarel.template.object;

import com.gallarel.api.template.PublicationStatus;
import com.gallarel.api.template.process.RedefinableHeader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The XPDL RedefinableHeader of a package or process. The publication status starts as
 * UNDER_REVISION, so a header that was never given one can still be read on upload.
 */
public class BasicRedefinableHeader implements RedefinableHeader, Serializable {

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCodepage() {
		return codepage;
	}

	public void setCodepage(String codepage) {
		this.codepage = codepage;
	}

	public String getCountrykey() {
		return countrykey;
	}

	public void setCountrykey(String countrykey) {
		this.countrykey = countrykey;
	}

	public String getResponsible() {
		return responsible;
	}

	public void setResponsible(String responsible) {
		this.responsible = responsible;
	}

	/**
	 * The live list of responsible ids, never null.
	 */
	public List getResponsibles() {
		return responsibles;
	}

	public PublicationStatus getPublicationStatus() {
		return publicationStatus;
	}

	public void setPublicationStatus(PublicationStatus publicationStatus) {
		this.publicationStatus = publicationStatus;
	}

	private String author;
	private String authorName;
	private String version;
	private String codepage;
	private String countrykey;
	private String responsible;
	private List responsibles = new ArrayList();
	private PublicationStatus publicationStatus = PublicationStatus.UNDER_REVISION;
}
