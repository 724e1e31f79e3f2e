/*
 * A component with tag name "tree" that keeps its declared TreeNodes in a map keyed by node id,
 * plus the MatrixTreeNode set as the current one. Nodes are added with addTreeNode and found again
 * with getTreeNodeById.
 */
package com.gallarel.form.model.component.composite;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.matrix.faces.component.MUIComponent;

/**
 * A tree component: its declared nodes by id, and the browser node that the running request acts
 * on.
 */
public class Tree extends MUIComponent {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	/**
	 * Keeps insertion order. A node whose id is already present replaces the earlier node but
	 * keeps that node's place.
	 */
	private final Map<String, TreeNode> treeNodes = new LinkedHashMap<String, TreeNode>();
	private MatrixTreeNode currentTreeNode;

	public Tree() {
		tagName = "tree";
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addTreeNode(TreeNode node) {
		treeNodes.put(node.getId(), node);
	}

	public TreeNode getTreeNodeById(String id) {
		// Returns null for an id never added.
		return treeNodes.get(id);
	}

	public MatrixTreeNode getCurrentTreeNode() {
		return currentTreeNode;
	}

	public void setCurrentTreeNode(MatrixTreeNode currentTreeNode) {
		this.currentTreeNode = currentTreeNode;
	}
}
