package com.gallarel.form.model.component.composite;

/**
 * A tree node whose children are loaded from the records of an entity: the handler's load method
 * is called with it. The root shows the record rootEntityId; with loadAllChildren the whole subtree
 * is loaded at once.
 */
public class DynamicTreeNode extends TreeNode {

	private final String entityType;
	private final String rootEntityId;
	private final boolean loadAllChildren;

	public DynamicTreeNode(String id, String entityType, String rootEntityId, boolean loadAllChildren) {
		super(id);
		this.entityType = entityType;
		this.rootEntityId = rootEntityId;
		this.loadAllChildren = loadAllChildren;
	}

	public String getEntityType() {
		return entityType;
	}

	public String getRootEntityId() {
		return rootEntityId;
	}

	public boolean isLoadAllChildren() {
		return loadAllChildren;
	}
}
