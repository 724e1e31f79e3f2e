package com.gallarel.form.model.component.composite;

/**
 * A node declared in a tree component, found in its tree by id.
 */
public class TreeNode implements java.io.Serializable {

	private final String id;

	public TreeNode(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
