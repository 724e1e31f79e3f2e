/*
 * Groups a portal's DataObject with its list of portal-part link entries and a map of part
 * DataObjects keyed by part id. getPartById reads that map, so an unknown id gives null; the
 * setters replace each collection reference as a whole.
 */
package com.gallarel.client.foundation.portal.model;

import commonj.sdo.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortalModel {
	private DataObject portal = null;
	private List portalHasParts = new ArrayList();
	private Map parts = new HashMap();
	public DataObject getPartById(String partId) {
		return (DataObject) parts.get(partId);
	}
	public DataObject getPortal() {
		return portal;
	}
	public void setPortal(DataObject portal) {
		this.portal = portal;
	}
	public List getPortalHasParts() {
		return portalHasParts;
	}
	public void setPortalHasParts(List portalHasParts) {
		this.portalHasParts = portalHasParts;
	}
	public Map getParts() {
		return parts;
	}
	public void setParts(Map parts) {
		this.parts = parts;
	}
}
