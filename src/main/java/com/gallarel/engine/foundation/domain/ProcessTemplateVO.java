/*
 * Adapts the abstract workflow process to the ProcessTemplate interface by reading metadata from
 * two headers held by the superclass. Creation date, priority and validity window come from the
 * process header; publication status, author and version come from the redefinable header. When
 * the needed header is absent, the getters return null, and getPriority returns 0.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.template.PublicationStatus;
import com.gallarel.api.template.process.ProcessTemplate;
import com.gallarel.template.object.process.AbstractWorkflowProcess;

import java.util.Date;

public class ProcessTemplateVO extends AbstractWorkflowProcess implements
		ProcessTemplate {

	private static final long serialVersionUID = -9175151345574135641L;

	public ProcessTemplateVO(String id, String name) {
		super(id, name);
	}

	public java.util.Date getCreated() {
		if (getProcessHeader() != null) {
			return getProcessHeader().getCreated();
		} else {
			return null;
		}
	}

	/**
	 * A missing process header gives 0, which looks the same as a header whose priority is 0.
	 */
	public int getPriority() {
		if (getProcessHeader() != null) {
			return getProcessHeader().getPriority();
		} else {
			return 0;
		}
	}

	public java.util.Date getValidFrom() {
		if (getProcessHeader() != null) {
			return getProcessHeader().getValidFrom();
		} else {
			return null;
		}
	}

	public java.util.Date getValidTo() {
		if (getProcessHeader() != null) {
			return getProcessHeader().getValidTo();
		} else {
			return null;
		}
	}

	public PublicationStatus getPublicationStatus() {
		if (getRedefinableHeader() != null) {
			return getRedefinableHeader().getPublicationStatus();
		} else {
			return null;
		}
	}

	public String getAuthor() {
		if (getRedefinableHeader() != null) {
			return getRedefinableHeader().getAuthor();
		} else {
			return null;
		}
	}

	public String getVersion() {
		if (getRedefinableHeader() != null) {
			return getRedefinableHeader().getVersion();
		} else {
			return null;
		}
	}
}
