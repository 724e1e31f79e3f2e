package com.gallarel.form.model.component.composite;

/**
 * A node shown in the browser's tree. componentId names the declared tree node (TreeNode) it was
 * made from; null when the node's id is that of the declared node itself.
 */
public class MatrixTreeNode implements java.io.Serializable {

	private String id;
	private String componentId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getComponentId() {
		return componentId;
	}

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}
}
