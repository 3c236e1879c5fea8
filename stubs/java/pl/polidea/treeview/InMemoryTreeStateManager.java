/*
 * Stand-in for the tree-view list library's InMemoryTreeStateManager: the TreeStateManager that
 * keeps the tree in memory. Nodes are found by their id (equals/hashCode of T).
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {
	private class Node {
		final T id;
		final Node parent;
		final int level;
		final List<Node> children = new ArrayList<Node>();
		boolean expanded = true;

		Node(T id, Node parent, int level) {
			this.id = id;
			this.parent = parent;
			this.level = level;
		}
	}

	private final Node root = new Node(null, null, -1);
	private final Map<T, Node> nodes = new HashMap<T, Node>();
	private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
	private List<T> visible;

	/**
	 * An id that was never added gives null here, so callers fail with a NullPointerException,
	 * while the library's manager throws NodeNotInTreeException.
	 */
	private Node getNode(T id) {
		return id == null ? root : nodes.get(id);
	}

	@Override
	public TreeNodeInfo<T> getNodeInfo(T id) {
		Node node = getNode(id);
		return new TreeNodeInfo<T>(id, node.level, !node.children.isEmpty(), node.expanded);
	}

	@Override
	public List<T> getChildren(T id) {
		List<T> children = new ArrayList<T>();
		for (Node child : getNode(id).children) {
			children.add(child.id);
		}
		return children;
	}

	@Override
	public T getParent(T id) {
		return getNode(id).parent.id;
	}

	@Override
	public Integer[] getHierarchyDescription(T id) {
		Node node = getNode(id);
		Integer[] description = new Integer[node.level + 1];
		for (; node != root; node = node.parent) {
			description[node.level] = node.parent.children.indexOf(node) + 1;
		}
		return description;
	}

	@Override
	public void addChild(T parent, T child) {
		Node parentNode = getNode(parent);
		Node node = new Node(child, parentNode, parentNode.level + 1);
		parentNode.children.add(node);
		// A duplicate id silently replaces its map entry in this stub, while the library's
		// addChild throws NodeAlreadyInTreeException.
		nodes.put(child, node);
		refresh();
	}

	@Override
	public void collapseChildren(T id) {
		collapse(getNode(id));
		root.expanded = true;
		refresh();
	}

	private void collapse(Node node) {
		node.expanded = false;
		for (Node child : node.children) {
			collapse(child);
		}
	}

	@Override
	public void expandDirectChildren(T id) {
		getNode(id).expanded = true;
		refresh();
	}

	@Override
	public List<T> getVisibleList() {
		if (visible == null) {
			visible = new ArrayList<T>();
			addVisible(root);
		}
		return visible;
	}

	private void addVisible(Node node) {
		if (node.expanded) {
			for (Node child : node.children) {
				visible.add(child.id);
				addVisible(child);
			}
		}
	}

	@Override
	public void refresh() {
		visible = null;
		for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
			observer.onChanged();
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}
}
