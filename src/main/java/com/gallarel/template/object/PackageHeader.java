/*
 * A plain serializable holder of an XPDL package header. Each getter returns exactly what its
 * setter stored, with no checks or conversion.
 */
package com.gallarel.template.object;

import java.io.Serializable;
import java.util.Date;

/**
 * The XPDL PackageHeader: version, vendor, creation time, description, documentation and units.
 * Every value starts null.
 */
public class PackageHeader implements Serializable {

	/**
	 * Named getXPDLVersion, so the bean property is XPDLVersion. The version text is kept as
	 * given.
	 */
	public String getXPDLVersion() {
		return xpdlVersion;
	}

	public void setXPDLVersion(String xpdlVersion) {
		this.xpdlVersion = xpdlVersion;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public Date getCreated() {
		return created;
	}

	/**
	 * Stores the Date reference, so a caller who later changes that Date also changes this
	 * header's creation time.
	 */
	public void setCreated(Date created) {
		this.created = created;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	/**
	 * Units are free text; nothing here checks them against a known set.
	 */
	public String getPriorityUnit() {
		return priorityUnit;
	}

	public void setPriorityUnit(String priorityUnit) {
		this.priorityUnit = priorityUnit;
	}

	public String getCostUnit() {
		return costUnit;
	}

	public void setCostUnit(String costUnit) {
		this.costUnit = costUnit;
	}

	private String xpdlVersion;
	private String vendor;
	private Date created;
	private String description;
	private String documentation;
	private String priorityUnit;
	private String costUnit;
}
