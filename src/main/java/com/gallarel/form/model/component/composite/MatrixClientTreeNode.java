package com.gallarel.form.model.component.composite;

import java.util.List;

/**
 * A browser tree node standing for one record (entityId). The synthetic top node of a tree has the
 * entity id RootNodeId.
 */
public class MatrixClientTreeNode extends MatrixTreeNode {

	public static final String RootNodeId = "_root_";

	private String entityId;
	private String text;
	private String icon;
	private String expandable;
	private String href;
	private String hrefTarget;
	private List children;

	public static MatrixClientTreeNode getInstance() {
		return new MatrixClientTreeNode();
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/** "true" or "false" */
	public String getExpandable() {
		return expandable;
	}

	public void setExpandable(String expandable) {
		this.expandable = expandable;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getHrefTarget() {
		return hrefTarget;
	}

	public void setHrefTarget(String hrefTarget) {
		this.hrefTarget = hrefTarget;
	}

	public List getChildren() {
		return children;
	}

	public void setChildren(List children) {
		this.children = children;
	}
}
