/*
 * Read-only header of author, version, codepage, country key, a single responsible plus a raw List
 * of responsibles, and publication status.
 */
package com.gallarel.api.template.process;

import com.gallarel.api.template.PublicationStatus;

import java.util.List;

public interface RedefinableHeader {

	public String getAuthor();
	public String getVersion();
	
	public String getCodepage();
	public String getCountrykey();
	public String getResponsible();
	
	public List getResponsibles();
	
	public PublicationStatus getPublicationStatus();
}
