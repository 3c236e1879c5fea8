/*
 * Stand-in for the tree-view list library's TreeStateManager: the tree's nodes, which of them are
 * expanded, and the visible rows in order.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.List;

public interface TreeStateManager<T> {

	TreeNodeInfo<T> getNodeInfo(T id);

	/** The children of id in order; the top nodes for null. */
	List<T> getChildren(T id);

	/** The parent of id; null for a top node. */
	T getParent(T id);

	/** The 1-based position of id among its siblings at each level, from the top down. */
	Integer[] getHierarchyDescription(T id);

	/** Adds child as the last child of parent (a top node for null). */
	void addChild(T parent, T child);

	/** Collapses id and everything under it; with null, the whole tree. */
	void collapseChildren(T id);

	/** Shows the direct children of id. */
	void expandDirectChildren(T id);

	/** The nodes shown: the top nodes and, depth first, the children of every expanded shown node. */
	List<T> getVisibleList();

	void refresh();

	void registerDataSetObserver(DataSetObserver observer);

	void unregisterDataSetObserver(DataSetObserver observer);
}
